package parcel;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelWriterTest {

  @Test
  public void headerLengthIsBackPatchedOverThePayload() {
    Parcel p = Parcel.obtain();
    int header = ParcelWriter.beginHeader(p);
    ParcelWriter.writeLongField(p, 3, 5L);
    ParcelWriter.writeBoolean(p, 4, true);
    ParcelWriter.endHeader(p, header);
    int end = p.dataPosition();

    p.setDataPosition(0);
    assertEquals(0xffff0000 | 20293, p.readInt());
    assertEquals(end - 8, p.readInt());
    assertEquals(3 | 8 << 16, p.readInt());
    assertEquals(5L, p.readLong());
    assertEquals(4 | 4 << 16, p.readInt());
    assertEquals(1, p.readInt());
    p.recycle();
  }

  @Test
  public void nullFieldWritesATagOnlyWithExportDefault() {
    Parcel p = Parcel.obtain();
    ParcelWriter.writeString(p, 9, null, false);
    assertEquals(0, p.dataPosition());
    ParcelWriter.writeLongObject(p, 9, null, true);
    assertEquals(4, p.dataPosition());
    p.setDataPosition(0);
    assertEquals(9, p.readInt());
    p.recycle();
  }
}
