/*
 * Tests QueueFile, which keeps JSON entries in a named file in the app's files directory. A new
 * instance with the same name reads the entries back in the order they were added. peek() does not
 * consume an entry, and remove() drops the head. A file that is not in queue format gives an empty
 * queue and throws nothing.
 */
package com.zalvovan.log.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalvovan.TestSession;
import com.zalvovan.core.ActivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The queue file that keeps failed logs across launches. */
@RunWith(RobolectricTestRunner.class)
public class QueueFileTest {

    @Test
    public void entriesComeBackInOrderAfterAReopenAndLeaveOnlyWhenRemoved() throws Exception {
        // An activity is set first so ActivityManager can supply the application context under
        // which QueueFile's file lives.
        TestSession.activity();
        QueueFile queue = new QueueFile("QueueFileTest_order");
        queue.add(new JSONObject().put("n", 1));
        queue.add(new JSONObject().put("n", 2));
        // Adding null leaves the queue unchanged, as the size of 2 after reopening shows.
        queue.add(null);

        // A second instance with the same name reads what the first one wrote, as the next launch
        // would.
        QueueFile reopened = new QueueFile("QueueFileTest_order");
        assertEquals(2, reopened.size());
        assertEquals(1, reopened.peek().getInt("n"));
        assertEquals(1, reopened.peek().getInt("n"));
        reopened.remove();
        assertEquals(2, reopened.peek().getInt("n"));
        reopened.remove();
        // Removing from an empty queue does no harm; afterwards peek() returns null and size()
        // returns 0.
        reopened.remove();
        assertNull(reopened.peek());
        assertEquals(0, reopened.size());
    }

    @Test
    public void aCorruptFileKeepsNothingAndThrowsNothing() throws Exception {
        TestSession.activity();
        File file = new File(ActivityManager.getInstance().getApplicationContext().getFilesDir(), "QueueFileTest_corrupt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes bytes that are not a queue file at the place where QueueFile looks for this
            // name.
            out.write("not a queue file at all".getBytes(StandardCharsets.UTF_8));
        }
        QueueFile queue = new QueueFile("QueueFileTest_corrupt");

        // On a corrupt file the add is not kept and nothing is thrown.
        queue.add(new JSONObject().put("n", 1));

        assertEquals(0, queue.size());
        assertNull(queue.peek());
    }
}
