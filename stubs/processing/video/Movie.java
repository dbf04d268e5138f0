/* Stand-in for the Processing video library, whose GStreamer 0.10 is no longer to be had:
 * it decodes the file with JCodec, one frame at each read() in the order of their times,
 * with no pacing by the clock, and holds only what the sketch calls. */
package processing.video;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.scale.AWTUtil;

import processing.core.PApplet;
import processing.core.PImage;

public class Movie extends PImage {
  FrameGrab grab;
  /* frames decoded ahead, sorted by their time: H.264 gives them in decoding order, which
     differs from the order of display when there are B-frames */
  TreeMap<Double, BufferedImage> ahead = new TreeMap<Double, BufferedImage>();

  public Movie(PApplet parent, String filename) {
    try {
      grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(parent.dataPath(filename))));
      fill();
    } catch (Exception e) {
      System.err.println("Movie: " + filename + " can't be read: " + e);
    }
  }

  public void play() {
  }

  public float duration() {
    return grab == null ? 0 : (float) grab.getVideoTrack().getMeta().getTotalDuration();
  }

  /* where the video stands: the time of the next frame, or its end once all are read */
  public float time() {
    return ahead.isEmpty() ? duration() : ahead.firstKey().floatValue();
  }

  public boolean available() {
    return !ahead.isEmpty();
  }

  public void read() {
    if (ahead.isEmpty()) return;
    BufferedImage image = ahead.pollFirstEntry().getValue();
    init(image.getWidth(), image.getHeight(), RGB);
    image.getRGB(0, 0, width, height, pixels, 0, width);
    fill();
  }

  public void jump(float where) {
    if (grab == null) return;
    try {
      grab.seekToSecondPrecise(where);
    } catch (Exception e) {
      System.err.println("Movie: can't jump to " + where + ": " + e);
    }
    ahead.clear();
    fill();
  }

  /* 16 frames ahead are enough: H.264 never holds a frame back longer */
  void fill() {
    try {
      PictureWithMetadata frame;
      while (ahead.size() < 16 && (frame = grab.getNativeFrameWithMetadata()) != null)
        ahead.put(frame.getTimestamp(), AWTUtil.toBufferedImage(frame.getPicture()));
    } catch (IOException e) {
      System.err.println("Movie: " + e);
    }
  }
}
