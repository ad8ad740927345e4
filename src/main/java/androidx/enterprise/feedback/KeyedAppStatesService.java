/*
 * Declares an empty abstract Android Service that subclasses must complete.
 */
package androidx.enterprise.feedback;

import android.app.Service;

public abstract class KeyedAppStatesService extends Service {
}
