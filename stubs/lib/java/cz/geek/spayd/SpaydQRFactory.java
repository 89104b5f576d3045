// Stands for SpaydQRFactory of the SPAYD library cz.geek.spayd, which no registry serves. The app
// only constructs it; the payment string it needs comes from CzechSpaydPayment.asString().
package cz.geek.spayd;

public class SpaydQRFactory {
    public SpaydQRFactory() {
    }
}
