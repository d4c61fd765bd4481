/*
 * Writes whole packets to the TUN descriptor through the standard file stream and wraps any IO
 * failure in an unchecked exception.
 */
package unnamed;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/** The TUN's output: each write is one IP packet. */
public final class TunnelOutput extends FileOutputStream {
    public TunnelOutput(FileDescriptor descriptor) {
        super(descriptor);
    }

    // Unchecked, because ReplyPacketSender writes from a method that declares no checked exception.
    @Override
    public void write(byte[] packet) {
        try {
            super.write(packet);
        } catch (IOException e) {
            // The IOException is kept as the cause, so getCause still reaches it.
            throw new UncheckedIOException(e);
        }
    }
}
