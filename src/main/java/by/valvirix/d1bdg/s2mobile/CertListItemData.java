package by.valvirix.d1bdg.s2mobile;

public class CertListItemData {
    public String FileName;
    public String CN;
    public String O;
    public String Title;
    public String SN;
    public String keyId;

    /**
     * The parameter order differs from the field order; FileName comes first.
     */
    public CertListItemData(String FileName, String C_N, String O_N, String Tit, String SerialN, String kId) {
        this.CN = C_N;
        this.O = O_N;
        this.Title = Tit;
        this.SN = SerialN;
        this.keyId = kId;
        this.FileName = FileName;
    }
}
