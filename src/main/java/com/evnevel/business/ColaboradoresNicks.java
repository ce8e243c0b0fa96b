/*
 * Wraps a list of collaborator nicks. Nick is an inner class, so creating one needs an enclosing
 * ColaboradoresNicks instance.
 */
package com.evnevel.business;

public class ColaboradoresNicks {

    public Nick[] ListContributorNick;

    public class Nick {

        public String nick;
        public int idContributorNick;
        public String ciaInsurance;
        public String contributorCode;

        public Nick() {
            nick = "";
            contributorCode = "";
            idContributorNick = 0;
            ciaInsurance = "";
        }
    }
}
