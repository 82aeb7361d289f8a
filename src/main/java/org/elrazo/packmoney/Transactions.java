/*
 * Plain data holder for one transaction row. The received and sent list fragments build one from
 * each JSON object of the server's answer and read it back through its getters when a row is
 * tapped, to fill the bundle for TransactionReadFragment. Every value except id is kept as a
 * String, so amounts, fees and rates are parsed only where they are displayed.
 */
package org.elrazo.packmoney;

public class Transactions {
    /**
     * The list fragments set this to the row's index in the response array, not to a server id;
     * transid holds the server's identifier.
     */
    int id;
    /**
     * Amounts, fees and rates are kept as text exactly as the server sent them;
     * TransactionReadFragment parses toamount, tofees and torates as floats before doing
     * arithmetic.
     */
    String transid, act, uid, toname, tonumber, toservice, toamount, tofees, tocurrency, torates, frcurrency, toproof, totimestamp, tostatus, tobservation;

    /**
     * All fifteen String parameters are positional and share one type, so swapping two, for
     * example tonumber and toservice, still compiles but stores each value in the wrong field;
     * callers must keep this exact order.
     */
    public Transactions(int id, String transid, String act, String uid, String toname, String tonumber, String toservice, String toamount, String tofees, String tocurrency, String torates, String frcurrency, String toproof, String totimestamp, String tostatus, String tobservation) {
        this.id = id;
        this.transid = transid;
        this.act = act;
        this.uid = uid;
        this.toname = toname;
        this.tonumber = tonumber;
        this.toservice = toservice;
        this.toamount = toamount;
        this.tofees = tofees;
        this.tocurrency = tocurrency;
        this.torates = torates;
        this.frcurrency = frcurrency;
        this.toproof = toproof;
        this.totimestamp = totimestamp;
        this.tostatus = tostatus;
        this.tobservation = tobservation;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTransid() {
        return transid;
    }

    public void setTransid(String transid) {
        this.transid = transid;
    }

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToname() {
        return toname;
    }

    public void setToname(String toname) {
        this.toname = toname;
    }

    public String getTonumber() {
        return tonumber;
    }

    public void setTonumber(String tonumber) {
        this.tonumber = tonumber;
    }

    public String getToservice() {
        return toservice;
    }

    public void setToservice(String toservice) {
        this.toservice = toservice;
    }

    public String getToamount() {
        return toamount;
    }

    public void setToamount(String toamount) {
        this.toamount = toamount;
    }

    public String getTofees() {
        return tofees;
    }

    public void setTofees(String tofees) {
        this.tofees = tofees;
    }

    public String getTocurrency() {
        return tocurrency;
    }

    public void setTocurrency(String tocurrency) {
        this.tocurrency = tocurrency;
    }

    public String getTorates() {
        return torates;
    }

    public void setTorates(String torates) {
        this.torates = torates;
    }

    public String getFrcurrency() {
        return frcurrency;
    }

    public void setFrcurrency(String frcurrency) {
        this.frcurrency = frcurrency;
    }

    public String getToproof() {
        return toproof;
    }

    public void setToproof(String toproof) {
        this.toproof = toproof;
    }

    public String getTotimestamp() {
        return totimestamp;
    }

    public void setTotimestamp(String totimestamp) {
        this.totimestamp = totimestamp;
    }

    /**
     * The status is a one-letter code; TransactionReadFragment shows labels for W, P, S, R and E.
     */
    public String getTostatus() {
        return tostatus;
    }

    public void setTostatus(String tostatus) {
        this.tostatus = tostatus;
    }

    public String getTobservation() {
        return tobservation;
    }

    public void setTobservation(String tobservation) {
        this.tobservation = tobservation;
    }
}
