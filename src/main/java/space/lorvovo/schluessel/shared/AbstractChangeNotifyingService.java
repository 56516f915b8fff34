package space.lorvovo.schluessel.shared;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the services whose changes the fragments follow. Every listener is told of each change.
 */
public abstract class AbstractChangeNotifyingService {

    public interface ChangeListener {
        void notifyChanged();
    }

    private final List<ChangeListener> listeners = new ArrayList<>();

    public final void addListener(final ChangeListener listener) {
        listeners.add(listener);
    }

    public final void removeListener(final ChangeListener listener) {
        listeners.remove(listener);
    }

    protected final void notifyListeners() {
        for (final ChangeListener listener : listeners) {
            listener.notifyChanged();
        }
    }
}
