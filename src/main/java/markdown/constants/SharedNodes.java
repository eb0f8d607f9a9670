/*
 * Holds a single shared ConstantSupplier constant, created with argument 1.
 */
package markdown.constants;

import app.util.ConstantSupplier;

public abstract class SharedNodes {
    public static final ConstantSupplier EMPTY_PARSER = new ConstantSupplier(1);
}
