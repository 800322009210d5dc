package com.peltavel.stubs;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Stand-in for the device's media decoder behind MediaMetadataRetriever, which Robolectric does not
 * have. It hands on to JCodec: duration, width and height come from the file's own MP4 container,
 * and frames are decoded into Bitmaps. A frame it cannot decode gives null, as on a device.
 */
@Implements(MediaMetadataRetriever.class)
public class MediaDecoder extends ShadowMediaMetadataRetriever {

  private File file;
  private DemuxerTrackMeta meta;

  @Implementation
  @Override
  protected void setDataSource(String path) {
    file = new File(path);
    try (var channel = NIOUtils.readableChannel(file)) {
      meta = MP4Demuxer.createMP4Demuxer(channel).getVideoTrack().getMeta();
    } catch (Exception exception) {
      throw new RuntimeException("setDataSource failed: " + exception);
    }
  }

  @Implementation
  @Override
  protected String extractMetadata(int key) {
    final var size = meta.getVideoCodecMeta().getSize();
    return switch (key) {
      case MediaMetadataRetriever.METADATA_KEY_DURATION -> String.valueOf(Math.round(meta.getTotalDuration() * 1000));
      case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> String.valueOf(size.getWidth());
      case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> String.valueOf(size.getHeight());
      default -> null;
    };
  }

  /** The key frame at or before timeUs, as OPTION_CLOSEST_SYNC gives it. */
  @Implementation
  @Override
  protected Bitmap getFrameAtTime(long timeUs, int option) {
    try (var channel = NIOUtils.readableChannel(file)) {
      final var picture = FrameGrab.createFrameGrab(channel).seekToSecondSloppy(timeUs / 1e6).getNativeFrame();
      final var rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
      ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
      final var width = picture.getCroppedWidth();
      final var height = picture.getCroppedHeight();
      final var data = rgb.getPlaneData(0);
      final var pixels = new int[width * height];
      for (var y = 0; y < height; y++) {
        for (var x = 0; x < width; x++) {
          // JCodec keeps each sample as a signed byte, 128 below its value.
          final var i = (y * rgb.getWidth() + x) * 3;
          pixels[y * width + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128);
        }
      }
      return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    } catch (Exception exception) {
      return null;
    }
  }
}
