/*
 * Supplier whose fixed kind picks what each get() returns: kinds 0 to 16 delegate to the matching
 * Factories method, 17 and 19 allocate a fresh 8192-byte array, 18 hands back a shared scratch
 * array, and any other value yields a new 8192-char array.
 */
package buffer;

import com.app.support.Factories;

import java.util.Arrays;
import java.util.function.Supplier;

import io.Buffers;

public final class BufferSupplier implements Supplier {
  public final int kind;

  public BufferSupplier(int kind) {
     this.kind = kind;
  }

  @Override
  public final Object get() {
     switch(this.kind) {
     case 0:
        return Factories.createForKind0();
     case 1:
        return Factories.createForKind1();
     case 2:
        return Factories.createForKind2();
     case 3:
        return Factories.createForKind3();
     case 4:
        return Factories.createForKind4();
     case 5:
        return Factories.createForKind5();
     case 6:
        return Factories.createForKind6();
     case 7:
        return Factories.createForKind7();
     case 8:
        return Factories.createForKind8();
     case 9:
        return Factories.createForKind9();
     case 10:
        return Factories.createForKind10();
     case 11:
        return Factories.createForKind11();
     case 12:
        return Factories.createForKind12();
     case 13:
        return Factories.createForKind13();
     case 14:
        return Factories.createForKind14();
     case 15:
        return Factories.createForKind15();
     case 16:
        return Factories.createForKind16();
     case 17:
        return new byte[8192];
     case 18:
        // Every kind-18 call returns the same Buffers.scratchBuffer, zeroed first, so two holders
        // share and overwrite one array, unlike kinds 17 and 19.
        byte[] scratch = Buffers.scratchBuffer;
        Arrays.fill(scratch, (byte)0);
        return scratch;
     case 19:
        return new byte[8192];
     default:
        return new char[8192];
     }
  }
}
