package parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelCodecTest {

  /** A message of two fields, framed by ParcelWriter. */
  static class Point implements ParcelableMessage {
    final int x;
    final String label;

    Point(int x, String label) {
      this.x = x;
      this.label = label;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      int header = ParcelWriter.beginHeader(dest);
      ParcelWriter.writeIntField(dest, 1, x);
      ParcelWriter.writeString(dest, 2, label, false);
      ParcelWriter.endHeader(dest, header);
    }

    public static final Parcelable.Creator<Point> CREATOR =
        new Parcelable.Creator<Point>() {
          @Override
          public Point createFromParcel(Parcel in) {
            int header = in.readInt();
            int length = in.readInt();
            int end = in.dataPosition() + length;
            int x = 0;
            String label = null;
            while (in.dataPosition() < end) {
              int tag = in.readInt();
              int id = tag & 0xffff;
              int size = tag >>> 16;
              if (size == 0xffff) size = in.readInt();
              if (id == 1) x = in.readInt();
              else if (id == 2) label = in.readString();
              else in.setDataPosition(in.dataPosition() + size);
            }
            assertEquals(0xffff << 16 | 20293, header);
            return new Point(x, label);
          }

          @Override
          public Point[] newArray(int size) {
            return new Point[size];
          }
        };
  }

  @Test
  public void roundTripsThroughBytesBase64AndIntent() {
    Point p = new Point(42, "forty-two");
    Point fromBytes = ParcelCodec.unmarshall(ParcelCodec.marshall(p), Point.CREATOR);
    assertEquals(42, fromBytes.x);
    assertEquals("forty-two", fromBytes.label);

    Point fromBase64 = ParcelCodec.fromBase64(ParcelCodec.toBase64(p), Point.CREATOR);
    assertEquals("forty-two", fromBase64.label);

    Intent intent = new Intent();
    ParcelCodec.putExtra(p, intent, "point");
    Point fromIntent = ParcelCodec.unmarshall(intent.getByteArrayExtra("point"), Point.CREATOR);
    assertEquals(42, fromIntent.x);
  }

  @Test
  public void nullLabelIsLeftOut() {
    Point back = ParcelCodec.unmarshall(ParcelCodec.marshall(new Point(7, null)), Point.CREATOR);
    assertEquals(7, back.x);
    assertNull(back.label);
  }
}
