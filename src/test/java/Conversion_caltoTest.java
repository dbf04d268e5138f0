/*
 * Runs the Conversion_calto sketch end to end. Each test writes a data/video.mp4 into a temporary
 * folder, starts the sketch there, then polls for data/VIDEO.CVF or reads the screen. run returns
 * once the sketch is launched, so every later read must poll. The checks expect 1024 bytes per
 * frame: 64 rows of 16 bytes, one bit per column, most significant bit first, set where the pixel
 * is dark.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;

public class Conversion_caltoTest {

  /* starts the sketch in its window on the folder, as its main() does */
  static Conversion_calto run(File folder) {
    Conversion_calto sketch = new Conversion_calto();
    PApplet.runSketch(new String[] {"--sketch-path=" + folder, "Conversion_calto"}, sketch);
    return sketch;
  }

  static File waitFor(File file, int bytes) throws InterruptedException {
    // Polls every 100 ms for at most 300 tries, about 30 s, and returns the file even if it is
    // still short, so the length assertion is what reports a timeout.
    for (int i = 0; i < 300 && file.length() < bytes; i++) Thread.sleep(100);
    return file;
  }

  @Test
  public void convertsEachFrameToBits() throws Exception {
    File folder = Files.createTempDirectory("calto").toFile();
    new File(folder, "data").mkdir();
    // 160x90 at 25 fps, 2 s: left half light, right half dark, and in the first second
    // only a light square in the dark half. Scaled to 64 high, it is 113 columns wide.
    AWTSequenceEncoder encoder = AWTSequenceEncoder.create25Fps(new File(folder, "data/video.mp4"));
    for (int i = 0; i < 50; i++) {
      BufferedImage picture = new BufferedImage(160, 90, BufferedImage.TYPE_3BYTE_BGR);
      Graphics g = picture.getGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, 80, 90);
      if (i < 25) g.fillRect(90, 0, 50, 45);
      encoder.encodeImage(picture);
    }
    encoder.finish();
    run(folder);
    byte[] cvf = Files.readAllBytes(waitFor(new File(folder, "data/VIDEO.CVF"), 2 * 25 * 1024).toPath());
    assertEquals(2 * 25 * 1024, cvf.length);
    for (int frame = 0; frame < 50; frame++) {
      for (int y = 0; y < 64; y++) {
        int row = frame * 1024 + y * 16;
        assertEquals(0, cvf[row]);
        // Byte 13 covers columns 104 to 111, all inside the dark right half, so all eight bits are
        // set (-1).
        assertEquals(-1, cvf[row + 13]);
        // column 112 is dark, 113 to 127 white
        assertEquals((byte) 0x80, cvf[row + 14]);
        assertEquals(0, cvf[row + 15]);
      }
    }
    // Byte 10 of row 10 covers columns 80 to 87, inside the square's scaled span of about columns
    // 64 to 98 and rows 0 to 32, so it is light at frame 24 and dark from frame 25 on.
    int row = 10 * 16 + 10;
    assertEquals(0, cvf[24 * 1024 + row]);
    assertEquals(-1, cvf[25 * 1024 + row]);
  }

  @Test
  public void savesTheFramesOfAVideoBelow25Fps() throws Exception {
    File folder = Files.createTempDirectory("calto").toFile();
    new File(folder, "data").mkdir();
    // 1 s at 10 fps: 10 frames, where 25 are counted
    AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(new File(folder, "data/video.mp4"), 10);
    for (int i = 0; i < 10; i++) encoder.encodeImage(new BufferedImage(160, 90, BufferedImage.TYPE_3BYTE_BGR));
    encoder.finish();
    run(folder);
    // There is one record per decoded frame, so ten frames give 10 * 1024 bytes, not 25 records.
    assertEquals(10 * 1024, waitFor(new File(folder, "data/VIDEO.CVF"), 10 * 1024).length());
  }

  @Test
  public void showsErreurForNoVideo() throws Exception {
    File folder = Files.createTempDirectory("calto").toFile();
    new File(folder, "data").mkdir();
    Files.write(new File(folder, "data/video.mp4").toPath(), "pas une video".getBytes());
    Conversion_calto sketch = run(folder);
    int dark = 0;
    // Resamples a 64 by 32 area until at least 20 of its pixels are below mid brightness, for up
    // to about 30 s.
    for (int i = 0; i < 300 && dark < 20; i++) {
      Thread.sleep(100);
      PImage screen = sketch.get(32, 16, 64, 32);
      dark = 0;
      for (int c : screen.pixels) if (sketch.brightness(c) < 127) dark++;
    }
    assertTrue(dark >= 20);
    assertFalse(new File(folder, "data/VIDEO.CVF").exists());
  }
}
