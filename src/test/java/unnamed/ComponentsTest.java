/*
 * Unit tests that pin component behaviour through public calls alone: how TrueHdSyncReader batches
 * sample metadata, the parcel header round trip, what each SuspendWrapper kind does, when
 * DeferredStartObserver runs its task, and BrowserOptions equality.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    @Test
    public void trueHdBatchesSamplesAfterTheSyncHeader() {
        TrueHdSyncReader reader = new TrueHdSyncReader();
        List<long[]> written = new ArrayList<>();
        SampleSink sink = (timeUs, flags, size, offset, encryption) ->
            written.add(new long[]{timeUs, flags, size, offset});
        // Before a sync header has been read, appended samples and flushes write nothing to the
        // sink.
        reader.appendSample(sink, 1, 1, 10, 200, null);
        reader.flushChunk(sink, null);
        assertEquals(0, written.size());

        // The reader peeks this header through PeekableInput, and only after it do samples reach
        // the sink.
        byte[] header = {0, 0, 0, 0, -8, 114, 111, (byte) 0xBA, 0x10, 0};
        reader.readSyncHeader(new PeekableInput() {
            @Override
            public void peekFully(byte[] target, int offset, int length) {
                System.arraycopy(header, 0, target, offset, length);
            }

            @Override
            public void resetPeek() {
            }
        });
        // Sixteen samples of 10 bytes at offsets 100 down to 85 produce exactly one sink write by
        // the sixteenth append, with no flush needed.
        for (int i = 0; i < 16; i++) reader.appendSample(sink, 1000 + i, i == 0 ? 1 : 0, 10, 100 - i, null);
        assertEquals(1, written.size());
        // That write carries the first sample's time and flags, the summed size 16 × 10 = 160, and
        // the last sample's offset 85.
        assertArrayEquals(new long[]{1000, 1, 160, 85}, written.get(0));

        reader.appendSample(sink, 2000, 0, 5, 90, null);
        reader.appendSample(sink, 2001, 0, 5, 88, null);
        reader.flushChunk(sink, null);
        // flushChunk writes a partial batch the same way: time 2000 from the first sample, size 5
        // + 5 = 10, and offset 88 from the last.
        assertArrayEquals(new long[]{2000, 0, 10, 88}, written.get(1));
        // The test expects an append right after this flush to fail with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> reader.appendSample(sink, 3000, 0, 1, 0, null));
    }

    @Test
    public void parcelableDataRoundTripsItsHeader() {
        Parcel parcel = Parcel.obtain();
        new ParcelableData().writeToParcel(parcel, 0);
        // The trailing 7 checks that reading skips exactly the body named by the header's length
        // and leaves the parcel at the next value.
        parcel.writeInt(7);
        parcel.setDataPosition(0);
        assertEquals(ParcelableData.class, ParcelableData.CREATOR.createFromParcel(parcel).getClass());
        assertEquals(7, parcel.readInt());

        Parcel other = Parcel.obtain();
        // This header has a different id and zero length, and the creator must reject it with
        // IllegalArgumentException.
        other.writeInt(1);
        other.writeInt(0);
        other.setDataPosition(0);
        assertThrows(IllegalArgumentException.class, () -> ParcelableData.CREATOR.createFromParcel(other));
    }

    @Test
    public void suspendWrapperActsByKind() {
        List<Object> consumed = new ArrayList<>();
        // Kind 0 hands the value to the ValueConsumer and returns Unit.
        assertSame(Unit.INSTANCE, new SuspendWrapper(0, (ValueConsumer) consumed::add).invokeSuspend("v", null));
        assertEquals(List.of("v"), consumed);

        Object[] state = {"loading"};
        List<Boolean> refreshes = new ArrayList<>();
        RefreshController controller = new RefreshController(() -> state[0]) {
            @Override
            protected Object refresh(boolean force, Continuation completion) {
                refreshes.add(force);
                return IntrinsicsKt.getCOROUTINE_SUSPENDED();
            }
        };
        SuspendWrapper refresher = new SuspendWrapper(1, controller);
        // Kind 1 refreshes the controller with force true and passes on the suspension marker
        // while its state is not terminal.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), refresher.invokeSuspend(null, null));
        state[0] = new TerminalState() { };
        // Once the state is a TerminalState it returns Unit without refreshing, so refresh ran
        // only once in all.
        assertSame(Unit.INSTANCE, refresher.invokeSuspend(null, null));
        assertEquals(List.of(true), refreshes);

        ResultHolder holder = new ResultHolder();
        SuspendWrapper stopper = new SuspendWrapper(2, holder);
        CollectionAbortedException thrown = assertThrows(CollectionAbortedException.class,
            () -> stopper.invokeSuspend("last", null));
        assertEquals("last", holder.value);
        assertSame(stopper, thrown.owner);
    }

    @Test
    public void deferredStartRunsOnFirstStartOnly() {
        List<String> calls = new ArrayList<>();
        Lifecycle lifecycle = new Lifecycle() {
            @Override
            public void addObserver(LifecycleObserver observer) {
            }

            @Override
            public void removeObserver(LifecycleObserver observer) {
                calls.add("removed");
            }

            @Override
            public State getCurrentState() {
                return State.STARTED;
            }
        };
        DeferredStartObserver observer = new DeferredStartObserver(lifecycle, () -> calls.add("started"));
        // ON_CREATE neither removes the observer nor runs the task.
        observer.onStateChanged(null, Lifecycle.Event.ON_CREATE);
        assertEquals(List.of(), calls);
        observer.onStateChanged(null, Lifecycle.Event.ON_START);
        // On ON_START the observer first removes itself from the lifecycle, then starts the task.
        assertEquals(List.of("removed", "started"), calls);
    }

    @Test
    public void browserOptionsCompareByShowTitle() {
        // Equality and hashCode follow the showTitle flag.
        assertEquals(new BrowserOptions(true), new BrowserOptions(true));
        assertEquals(new BrowserOptions(true).hashCode(), new BrowserOptions(true).hashCode());
        assertNotEquals(new BrowserOptions(true), new BrowserOptions(false));
    }
}
