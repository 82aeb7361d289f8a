/*
 * Immutable record of one account's profile: every field is set once through the constructor and
 * read back through getters, with no setters, so changing a user means building a new object.
 */
package org.elrazo.packmoney;

public class User {
    private int uId;
    private String uName;
    private String uGender;
    /**
     * Birth year, month and day are kept as separate strings, not a date, so no range or format
     * check happens here.
     */
    private String uYear;
    private String uMonth, uDay, uMail, uPhone, uPass, uAddress, uCity, uCountry, uProfession, uCode, uProfile;
    private String uServ;

    /**
     * All sixteen arguments are positional and fifteen are strings, so swapping two in a call
     * compiles silently and stores values under the wrong getter; keep callers in this exact
     * order.
     */
    public User(int uId, String uName, String uGender, String uYear, String uMonth, String uDay, String uMail, String uPhone, String uPass, String uAddress, String uCity, String uCountry, String uProfession, String uCode, String uProfile, String uServ) {
        this.uId = uId;
        this.uName = uName;
        this.uGender = uGender;
        this.uYear = uYear;
        this.uMonth = uMonth;
        this.uDay = uDay;
        this.uMail = uMail;
        this.uPhone = uPhone;
        this.uPass = uPass;
        this.uAddress = uAddress;
        this.uCity = uCity;
        this.uCountry = uCountry;
        this.uProfession = uProfession;
        this.uCode = uCode;
        this.uProfile = uProfile;
        this.uServ = uServ;
    }

    /**
     * Only int field; the string fields may hold null, since the constructor stores its arguments
     * unchecked.
     */
    public int getuId() {return uId;}

    public String getuName() {
        return uName;
    }

    public String getuGender() {
        return uGender;
    }

    public String getuYear() {
        return uYear;
    }

    public String getuMonth() {
        return uMonth;
    }

    public String getuDay() {
        return uDay;
    }

    public String getuPhone() {
        return uPhone;
    }

    public String getuMail() {
        return uMail;
    }

    public String getuAddress() {
        return uAddress;
    }

    public String getuCity() {
        return uCity;
    }

    public String getuCountry() {
        return uCountry;
    }

    public String getuProfession() {
        return uProfession;
    }

    public String getuCode() {
        return uCode;
    }

    public String getuProfile() {
        return uProfile;
    }

    public String getuPass() {
        return uPass;
    }

    public String getuServ() {return uServ; }
}
