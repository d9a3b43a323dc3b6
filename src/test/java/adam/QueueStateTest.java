/*
 * Saves a two-element Queue's state, retires it and restores it, then expects both elements back
 * with 2 last.
 */
package adam;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// Queue's state as getState, retire and setState pass it on.
class QueueStateTest {

    @Test
    void stateAfterRetireKeepsEveryElement() {
        Queue q = new Queue();
        QueueState s = new QueueState();
        q.enqueue(new Integer(1));
        q.enqueue(new Integer(2));
        q.getState(s);
        q.retire(s);
        q.setState(s);
        assertEquals(2, q.size());
        assertEquals(2, ((Integer)q.getLast()).intValue());
    }
}
