package android.media.subtitle.autodetect;

import org.mozilla.intl.chardet.nsDetector;

/**
 * jchardet's detector behind this package's nsICharsetDetector: its Notify is handed on to our
 * observer.
 */
public class nsCharsetDetector extends nsDetector implements nsICharsetDetector
{
    public void Init(final nsICharsetDetectionObserver aObserver) {
        // jchardet takes its own observer type. This one passes each Notify to aObserver
        // unchanged.
        super.Init(new org.mozilla.intl.chardet.nsICharsetDetectionObserver() {
            public void Notify(String charset) {
                aObserver.Notify(charset);
            }
        });
    }
}
