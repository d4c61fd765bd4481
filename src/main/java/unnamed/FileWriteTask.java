/*
 * Runs a write in two steps of one frame. The first step opens the scratch file and hands the
 * bytes to a WriteStep on an IO thread. The resumed step checks the outcome, syncs and closes the
 * stream, then renames the scratch over the file. The frame carries the stream between the two
 * steps.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes bytes to a file through a scratch file beside it, so that a failed write leaves the old
 * file whole. write is a suspend body whose frame is a ResumableCall.
 */
public final class FileWriteTask {
    public final File file;
    public final File scratch;

    public FileWriteTask(File file) {
        this.file = file;
        this.scratch = new File(file.getPath() + ".tmp");
    }

    // value is the byte[] to write.
    public Object write(Object value, ContinuationFrame completion) {
        ResumableCall frame;
        // A frame with the resume bit set is this write coming back from its suspension.
        if (completion instanceof ResumableCall && (((ResumableCall) completion).labelBits & 0x80000000) != 0) {
            frame = (ResumableCall) completion;
            // Clearing the bit leaves the plain step number, which is 1 after the write.
            frame.labelBits -= 0x80000000;
        } else {
            frame = new ResumableCall(this, completion);
        }
        try {
            if (frame.labelBits == 0) {
                FileOutputStream out = new FileOutputStream(scratch);
                // Both fields hold the same stream; one is written and synced, and the other is
                // closed.
                frame.primaryStream = out;
                frame.secondaryStream = out;
                frame.labelBits = 1;
                // The blocking write runs on the IO dispatcher, which resumes the frame.
                DispatcherHolder.io.dispatch(new WriteStep(frame, (byte[]) value));
                return CoroutineUtils.SUSPENDED;
            }
            // Resumed after the write: the stream is closed even when the write failed.
            try {
                Helpers.throwOnFailure(frame.result);
                // Synced before the rename, so the file is replaced only by content already on
                // disk.
                frame.secondaryStream.getFD().sync();
            } finally {
                frame.primaryStream.close();
            }
            // A false from renameTo becomes an IOException, so a failed rename leaves the old file
            // in place and is reported like the other failures.
            if (!scratch.renameTo(file)) throw new IOException("Unable to rename " + scratch);
            return UnitValue.INSTANCE;
        } catch (IOException e) {
            // Failures in opening, syncing, closing or renaming all reach Helpers.throwOnFailure
            // here.
            Helpers.throwOnFailure(e);
            return null;
        }
    }

    // Writes the bytes on an IO thread and resumes the frame with the outcome.
    public static final class WriteStep implements Runnable {
        public final ResumableCall frame;
        public final byte[] bytes;

        public WriteStep(ResumableCall frame, byte[] bytes) {
            this.frame = frame;
            this.bytes = bytes;
        }

        @Override
        public void run() {
            Object outcome = UnitValue.INSTANCE;
            try {
                frame.secondaryStream.write(bytes);
            } catch (IOException e) {
                // A failed write becomes the outcome and is not thrown, so the resumed step still
                // closes the stream.
                outcome = e;
            }
            frame.resumeWith(outcome);
        }
    }
}
