/*
 * Reads an MP4 from a URL or a path into memory and uses jcodec to pull out its cover art and
 * first video frame.
 */
package wseemann.media;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.DataBox;
import org.jcodec.containers.mp4.boxes.IListBox;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.boxes.NodeBox;
import org.jcodec.scale.ColorUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Replacement for FFmpegMediaMetadataRetriever, whose native libraries can't load on this JVM. It
 * reads an MP4 from a URL or a path and hands on to jcodec (pure Java) for its cover picture and
 * its first frame.
 */
public class FFmpegMediaMetadataRetriever {

    private static final int COVER = ('c' << 24) | ('o' << 16) | ('v' << 8) | 'r';

    private byte[] media;

    public void setDataSource(String path) throws IllegalArgumentException {
        // The whole file is read into memory before anything is parsed, unlike the library, which
        // reads through FFmpeg; a large video costs its full size in heap.
        try (InputStream in = path.contains("://") ? new URL(path).openStream()
                : new FileInputStream(new File(path))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            media = out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The MP4 'covr' item, or null when the file has none. */
    public byte[] getEmbeddedPicture() {
        try {
            MovieBox movie = MP4Util.parseMovieChannel(channel());
            for (IListBox list : NodeBox.findDeep(movie, IListBox.class, IListBox.fourcc())) {
                List<?> cover = list.getValues().get(COVER);
                if (cover != null && !cover.isEmpty() && cover.get(0) instanceof DataBox) {
                    return ((DataBox) cover.get(0)).getData();
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The first frame of the video track, or null when it can't be decoded. */
    public Bitmap getFrameAtTime() {
        try {
            // The library picks a frame itself and reads any format FFmpeg can decode; this stub
            // always decodes the first frame, and only from MP4.
            Picture frame = FrameGrab.createFrameGrab(channel()).getNativeFrame();
            Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
            int width = frame.getCroppedWidth();
            int height = frame.getCroppedHeight();
            byte[] data = rgb.getPlaneData(0);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = 3 * (y * rgb.getWidth() + x);
                    pixels[y * width + x] = 0xFF000000 | ((data[i] + 128) << 16)
                            | ((data[i + 1] + 128) << 8) | (data[i + 2] + 128);
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void release() {
        media = null;
    }

    private ByteBufferSeekableByteChannel channel() {
        return new ByteBufferSeekableByteChannel(ByteBuffer.wrap(media), media.length);
    }
}
