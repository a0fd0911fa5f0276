/*
 * Test shadow, standing in for a piece of the Android device: android.util.apk.MemoryMappedFileDataSource
 * maps a range of an APK into a libcore-only DirectByteBuffer, which Robolectric's JVM can't build
 * (IllegalAccessError), so no signed APK could be verified. This one reads the same range with a
 * positional read and hands it to the digester as the real one does.
 */
package pt.dorsatec.spotyclip;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
            long offset, int size) throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        // Not closed: the channel would close the descriptor that the verifier still reads.
        FileChannel file = new FileInputStream(fd).getChannel();
        ByteBuffer range = ByteBuffer.allocate(size);
        while (range.hasRemaining() && file.read(range, start + range.position()) >= 0) {}
        range.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, range));
    }
}
