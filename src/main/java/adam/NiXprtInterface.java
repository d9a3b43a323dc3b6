package adam;

// What a TransportInterface needs from the network interface above it:
// hand it an incoming packet (false = not now, retry later).
public interface NiXprtInterface {
    boolean xportRxReq(TransportPacket tpkt);
}
