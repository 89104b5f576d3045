/*
 * A base class that treats a SecurityException during dequeuing as no remaining work.
 */
package androidx.core.app;

public abstract class FixJobIntentServiceImpl extends JobIntentService {

  @Override
  GenericWorkItem dequeueWork() {
    try {
      return super.dequeueWork();
    } catch (SecurityException e) {
      return null;
    }
  }
}
