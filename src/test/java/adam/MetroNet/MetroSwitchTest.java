package adam.MetroNet;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

// The METRO switches, their routing state machine and the processors' sending state machine, one step at a time.
class MetroSwitchTest {

	/**
	 * A ROUTE message whose payload is the direction word the switch routes by.
	 */
	static MetroMessage route(String direction) throws MessageException {
		MetroMessage m = new MetroMessage(MetroMessage.ROUTE);
		m.getPayload().addElement(direction);
		return m;
	}

	@Test
	void routerStateMachine() throws Exception {
		MetroSwitch2d1 s = new MetroSwitch2d1("s");
		MetroRtrSM sm = new MetroRtrSM(s);
		// an idle message on an idle machine changes nothing
		MetroConnection idle = new MetroConnection("i0", "none");
		// When nothing changes, updateState hands back the very same connection object.
		assertSame(idle, sm.updateState(idle));
		assertEquals(MetroMessage.IDLE_DROP, s.getMessage("o2").getType());

		// route i0 up to o2, turn, and the far end turns back: the data idle goes back out on o0
		s.assertMessage(route("up"), "i0");
		// The ROUTE on i0 connects it to o2, which becomes the connection's backward port.
		MetroConnection c = sm.updateState(idle);
		assertEquals("o2", c.backwardPort);
		s.assertMessage(new MetroMessage(MetroMessage.TURN), "i0");
		sm.updateState(c); // status
		sm.updateState(c); // backward
		s.assertMessage(new MetroMessage(MetroMessage.TURN), "i2");
		sm.updateState(c);
		assertEquals(MetroMessage.DATA_IDLE, s.getMessage("o0").getType());
	}

	@Test
	void switchesRouteAcrossAndIdleUnusedPorts() throws Exception {
		// a route coming in on the 2d1 switch's right side goes out on its left side
		MetroSwitch2d1 s1 = new MetroSwitch2d1("s1");
		s1.assertOutMessage(new MetroMessage(MetroMessage.DATA), "o3"); // left over on a port nothing uses
		s1.assertMessage(route("up"), "i2");
		s1.update();
		assertEquals(MetroMessage.ROUTE, s1.getMessage("o0").getType());
		// After update, the stale DATA left on the unused o3 is replaced by IDLE_DROP.
		assertEquals(MetroMessage.IDLE_DROP, s1.getMessage("o3").getType());
		// An unknown port name throws MessageException rather than yielding a message.
		assertThrows(MessageException.class, () -> s1.getMessage("none"));

		// and on the 2d2 switch, from either side
		MetroSwitch2d2 s2 = new MetroSwitch2d2("s2");
		s2.assertOutMessage(new MetroMessage(MetroMessage.DATA), "o3");
		s2.assertMessage(route("up"), "i0");
		s2.assertMessage(route("up"), "i4");
		s2.update();
		// Either output of a side's pair may be chosen, so both are accepted.
		assertTrue(s2.getMessage("o4").getType() == MetroMessage.ROUTE || s2.getMessage("o5").getType() == MetroMessage.ROUTE);
		assertTrue(s2.getMessage("o0").getType() == MetroMessage.ROUTE || s2.getMessage("o1").getType() == MetroMessage.ROUTE);
		assertEquals(MetroMessage.IDLE_DROP, s2.getMessage("o3").getType());
		assertThrows(MessageException.class, () -> s2.getMessage("none"));
	}

	@Test
	void processorSendsOneDataCyclePerFourBytes() throws Exception {
		// message types on the wire, one a cycle: idle, route, data..., turn, drop, drop
		for (int len : new int[] { 4, 8 }) {
			SimpleMRPstateMach sm = new SimpleMRPstateMach("o0", 4);
			Hashtable in = new Hashtable(), out = new Hashtable();
			in.put("i0", new MetroMessage(MetroMessage.IDLE_DROP));
			sm.enqueueMsg(new Vector(), len, 3);
			String types = "";
			// 5 + len/4 cycles: 6 for 4 bytes, 7 for 8 bytes, one data cycle per 4 bytes.
			for (int i = 0; i < 5 + len / 4; i++) {
				sm.doState(in, out, 0);
				types += ((MetroMessage) out.get("o0")).getType();
			}
			// The types concatenate as digits, and each extra data cycle adds one more 6.
			assertEquals(len == 4 ? "016200" : "0166200", types);
		}
	}
}
