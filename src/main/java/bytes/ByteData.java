/*
 * Value wrapper for a byte array: the constructor copies the first i bytes into a new array, so
 * later changes to the source don't show through, and an i above the source length throws. equals
 * and hashCode compare contents; toString prints hex.
 */
package bytes;

import app.work.SlotRange;

import java.util.Arrays;

public final class ByteData {
    public final byte[] data;

    public ByteData(byte[] bArr, int i) {
        byte[] bArr2 = new byte[i];
        this.data = bArr2;
        System.arraycopy(bArr, 0, bArr2, 0, i);
    }

    public static ByteData wrap(byte[] bArr) {
        if (bArr != null) {
            return new ByteData(bArr, bArr.length);
        }
        throw new NullPointerException("data must be non-null");
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof ByteData) && Arrays.equals(((ByteData) obj).data, this.data);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public final String toString() {
        return "Bytes(" + SlotRange.toHex(this.data) + ")";
    }
}
