package io.github.lorrito.libs.xtask;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class XtaskTest {

    @Test
    public void chainDeliversAppliedValueOnMainLooper() throws Exception {
        AtomicReference<Result<Integer>> got = new AtomicReference<>();
        Xtask.supplyAsync(() -> "four")
                .thenApplyAsync(r -> r.getResult().length())
                .onResult(got::set);
        MainLooper.idleUntil(() -> got.get() != null);
        assertEquals(Integer.valueOf(4), got.get().getResult());
    }
}
