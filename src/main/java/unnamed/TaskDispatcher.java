package unnamed;

/**
 * The base dispatch never returns normally, so callers need an overriding subclass.
 */
public class TaskDispatcher {

    // Has no implementation here: always throws a NullPointerException
    public boolean dispatch(Runnable runnable) {
        throw null;
    }
}
