/*
 * Plain holder for one certificate row, whose public fields CertListAdapter reads directly; an
 * empty SN marks a certificate that has not been loaded.
 */
package by.valvirix.d1bdg.s2mobile;

public class CertListItemData {
    public String FileName;
    public String CN;
    public String O;
    public String Title;
    public String SN;
    public String keyId;

    public CertListItemData(String FileName, String CN, String O, String Title, String SN, String keyId) {
        this.CN = CN;
        this.O = O;
        this.Title = Title;
        this.SN = SN;
        this.keyId = keyId;
        this.FileName = FileName;
    }
}
