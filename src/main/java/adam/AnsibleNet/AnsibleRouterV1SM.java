/*
 * Runs one routing state machine per router input port; the router calls doRoute on all eight
 * every netUpdate, before it shifts its data ranks. Each machine reads its port's registered
 * sideband in router.sideBandP2, takes the next two-bit direction out of the route field and
 * writes the shortened route back, so the next hop finds its own digit in the low bits. It then
 * asks the router's crossbar for an output and keeps that mapping until the frame bit drops.
 */
package adam.AnsibleNet;

public class AnsibleRouterV1SM {
  // routing input port state machines 

  private static final int IDLE = 0; 
  private static final int ALLOCATE = 1; 
  private static final int WAITBLOCK = 2;
  private static final int WAITROUTE = 3; 
  private static final int DEALLOCATE = 4;
  
  private int state = IDLE; 
  /**
   * portNum indexes the router's per-port arrays, 0 to 7; destination holds the parsed direction,
   * 0 to 3, until the ALLOCATE step uses it.
   */
  private int portNum, destination;
  private AnsibleRouterV1 router; 
 
  public AnsibleRouterV1SM (AnsibleRouterV1 newRouter, int newPortNum) {
    router = newRouter;
    portNum = newPortNum;
  }
  
  public String getStateString () { // for graphics display
    switch (state) {
      case IDLE: return "IDLE"; 
      case ALLOCATE: return "ALLC"; 
      case WAITBLOCK: return "WBLK"; 
      case WAITROUTE: return "WRTE"; 
      case DEALLOCATE: return "DELC"; 
      default: return "XXXX"; 
    }
  }
  
  public void doRoute () {
    switch (state) {  
      case IDLE:
        router.deallocate (portNum); // just making sure we aint' allocated
        
        // Up routing is chosen whenever the position field is nonzero. Example: position 3 and
        // destination byte 0x1B give destination 3 and leave position 1 and byte 0x06; a later hop
        // that shifts position 1 down to 0 makes the hop after it route down.
        if ((router.sideBandP2 [portNum] & Wire.validMask) != 0) {
          if ((router.sideBandP2 [portNum] & Wire.upRoutePosMask) != 0) { // signal going in up direction
            int routePos = (router.sideBandP2[portNum] & Wire.upRoutePosMask) >> Wire.upRoutePosPos;
            int routeDest = (router.sideBandP2[portNum] & Wire.upRouteDestmask) >> Wire.upRouteDestPos;
            destination = (routeDest & 0x03);
            routePos >>= 1;
            routeDest >>= 2;
            int newSideBand = (routePos << Wire.upRoutePosPos) |
                              (routeDest<< Wire.upRouteDestPos) |
                              (router.sideBandP2 [portNum] & ~(Wire.upRoutePosMask | Wire.upRouteDestmask));
            router.sideBandP2[portNum] = newSideBand;
            state = ALLOCATE;
          } else {
            // The low two bits of the 12-bit field at bit 15 give the direction and the field
            // shifts right by two; for example 0x2D gives destination 1 and leaves 0x0B.
            int routeDest = (router.sideBandP2[portNum] & Wire.downRouteMask) >> Wire.downRoutePos;
            destination = (routeDest & 0x03);
            routeDest >>= 2;
            // keeps only the bits below the down route field
            router.sideBandP2[portNum] = (router.sideBandP2[portNum] & 0x7FFF) | (routeDest << Wire.downRoutePos);
            state = ALLOCATE;
          }
        }
          break;
      case ALLOCATE: // try to allocate if you can
        // Drops any crossbar entry from an earlier header, so a new header replaces the old
        // mapping rather than adding a second one.
        router.deallocate (portNum); // if this wasn't active, nothing to deallocate here
        
        // allocate maps destination d onto the output pair 2d and 2d+1, so WAITBLOCK means both
        // outputs of that pair were already taken.
        if (router.allocate (portNum, destination)) { // we can allocate 
          state = WAITROUTE;
        } else {
          state = WAITBLOCK;
        }
        break;
      case WAITBLOCK: // steady state idle
      case WAITROUTE: // steady state, recycling data stream back
        // A cleared frame bit ends both waits, and IDLE frees the crossbar entry on the next
        // cycle; a valid bit inside a frame is parsed as in IDLE and allocated again.
        if ((router.sideBandP2 [portNum] & Wire.frameMask) == 0) { // frame bit cleared, end of transmission
          state = IDLE;
        } else if ((router.sideBandP2 [portNum] & Wire.validMask) != 0) { // a new route header in the stream
          if ((router.sideBandP2 [portNum] & Wire.upRoutePosMask) != 0) { // signal going in up direction (UPROUTE)
            int routePos = (router.sideBandP2[portNum] & Wire.upRoutePosMask) >> Wire.upRoutePosPos;
            int routeDest = (router.sideBandP2[portNum] & Wire.upRouteDestmask) >> Wire.upRouteDestPos;
            
            destination = (routeDest & 0x03);
            routePos >>= 1;
            routeDest >>= 2;
            int newSideBand = (routePos << Wire.upRoutePosPos) | (routeDest<< Wire.upRouteDestPos) |
            (router.sideBandP2 [portNum] & ~(Wire.upRoutePosMask | Wire.upRouteDestmask));
            router.sideBandP2[portNum] = newSideBand;
            state = ALLOCATE;
          } else {
            int routeDest = (router.sideBandP2[portNum] & Wire.downRouteMask) >> Wire.downRoutePos;
            destination = (routeDest & 0x03);
            routeDest >>= 2;
            router.sideBandP2[portNum] = (router.sideBandP2[portNum] & 0x7FFF) | (routeDest << Wire.downRoutePos);
            state = ALLOCATE;
          }     
        }
        
        break;
      default:
        System.out.println ("Man, you are screwed. The router state machine hit an illegal state.");
        state = IDLE;
        break;
    }
  }
}
