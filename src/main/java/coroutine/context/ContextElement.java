package coroutine.context;

import kotlin.coroutines.CoroutineContext;

/**
 * Coroutine context type identified by a single shared key instance.
 */
public interface ContextElement extends CoroutineContext {
    /**
     * The private constructor keeps INSTANCE the only Key value.
     */
    final class Key {
        static final Key INSTANCE = new Key();
        private Key() { }
    }
    Key KEY = Key.INSTANCE;
}
