// Stand-in for androidx.window.extensions.core.util.function.Consumer (AndroidX is not served here).
package androidx.window.extensions.core.util.function;

public interface Consumer<T> {
    void accept(T t);
}
