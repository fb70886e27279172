package tapp.pasajero.sistema;

/**
 * A version of the app: the installed one, or the one published under system/ (build, version,
 * download link and whether updating to it is mandatory).
 */
public class Sistema {

    private int build;
    private double version;
    private String link;
    private boolean updateMandatorio;

    public Sistema() {
    }

    public int getBuild() {
        return build;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    public void setVersion(double version) {
        this.version = version;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean getUpdateMandatorio() {
        return updateMandatorio;
    }

    public void setUpdateMandatorio(boolean updateMandatorio) {
        this.updateMandatorio = updateMandatorio;
    }
}
