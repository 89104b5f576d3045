// Stands for QRGContents of the QR generator library androidmads.library.qrgenearator, which no
// registry serves: the content type names that QRGEncoder takes.
package androidmads.library.qrgenearator;

public final class QRGContents {
    private QRGContents() {
    }

    public static final class Type {
        /** Plain text: the data is encoded as it is. */
        public static final String TEXT = "TEXT_TYPE";

        private Type() {
        }
    }
}
