/*
 * Charset detector contract: initialise with an observer, feed byte buffers, then call Done.
 */
package android.media.subtitle.autodetect;

public interface nsICharsetDetector
{

    public void Init(nsICharsetDetectionObserver aObserver);

    public boolean DoIt(byte[] aBuf, int aLen, boolean yieldExecution);

    public void Done();
}
