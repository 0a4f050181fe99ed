package perf.monitor.device.process;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.ProcessUtil;

@RunWith(RobolectricTestRunner.class)
public class ProcessNameReceiverTest {

    @Test
    public void onlyAnotherProcessNameIsAMismatch() {
        Application app = RuntimeEnvironment.getApplication();
        final int[] mismatches = new int[1];
        ProcessNameReceiver receiver = new ProcessNameReceiver(() -> mismatches[0]++);
        receiver.onReceive(app, new Intent().putExtra("PROCESS_NAME", ProcessUtil.getProcessName()));
        receiver.onReceive(app, new Intent());
        assertEquals(0, mismatches[0]);
        receiver.onReceive(app, new Intent().putExtra("PROCESS_NAME", ProcessUtil.getProcessName() + ":remote"));
        assertEquals(1, mismatches[0]);
    }
}
