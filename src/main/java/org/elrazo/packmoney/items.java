/*
 * Mutable list entry of id, title and details strings, set by the constructor and changeable
 * through setters.
 */
package org.elrazo.packmoney;

public class items {
    /**
     * Package-private, so classes in this package can read or write these fields without the
     * accessors.
     */
    String id;
    String itmTitle, itmDtls;

    public items(String id, String itmTitle, String itmDtls) {
        this.id = id;
        this.itmTitle = itmTitle;
        this.itmDtls = itmDtls;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getItmTitle() { return itmTitle; }

    public void setItmTitle(String itmTitle) { this.itmTitle = itmTitle;}

    public String getItmDtls() { return itmDtls; }

    public void setItmDtls(String itmDtls) { this.itmDtls = itmDtls; }
}
