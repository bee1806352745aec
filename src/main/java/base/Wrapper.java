package base;

/** Holds one value; the base of app.types' holders. */
public class Wrapper {
    public final Object value;

    public Wrapper(Object value) {
        this.value = value;
    }
}
