package android.media.subtitle.autodetect;

/**
 * Told the charset that a detector has settled on.
 */
public interface nsICharsetDetectionObserver
{
    /**
     * Receives the charset name just as jchardet reports it.
     */
    public void Notify(String charset);
}
