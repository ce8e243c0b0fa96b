/*
 * Answers two membership questions about a client-company string. The first checks whether it
 * equals one fixed literal. The second checks whether it appears in a fixed list of company names.
 * The list is built afresh as a new ArrayList on every isRaceCompany call and discarded
 * afterwards. Each lookup is therefore a linear scan over exact, case-sensitive strings, and no
 * state is shared between calls.
 */
package com.evnevel.utils.common;

import java.util.ArrayList;
import java.util.List;

public class CompanyUtils {

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private CompanyUtils() {}

    /**
     * The literal is the receiver of equals, so a null argument returns false instead of throwing.
     * Matching is exact and case-sensitive, so a lower-case or space-padded value gives false.
     */
    public static boolean isPelayo(String clientCompany) {
        return "PELAYO".equals(clientCompany);
    }

    /**
     * Returns true only when the argument matches one list entry character for character,
     * including accents, punctuation and spacing. Dropping an accent, changing case or adding a
     * trailing space gives false. A null argument also gives false, because contains compares with
     * equals and no entry is null.
     */
    public static boolean isRaceCompany(String clientCompany) {
        return getRaceCompanies().contains(clientCompany);
    }

    /**
     * Builds a new mutable list on each call, so nothing a caller does to a returned list can
     * change later lookups. Adding, removing or renaming an entry here directly changes what
     * isRaceCompany accepts. Order does not matter to contains, and a duplicate entry would be
     * harmless.
     */
    private static List<String> getRaceCompanies() {

        List<String> companies = new ArrayList<>();

        // Several entries contain non-ASCII letters, and the spacing around parentheses varies.
        // The caller's string must use the same characters and the same Unicode form for a match.
        companies.add("A.A. (GRAN BRETAÑA)");
        companies.add("A.C.L. (LUXEMBURGO)");
        companies.add("A.C.P. (PORTUGAL)");
        companies.add("A.C.R(RUMANIA)");
        companies.add("A.D.A.C. BARCELONA (ALEMANIA)");
        companies.add("A.N.W.B. (HOLANDA)");
        companies.add("A24 (RUMANIA)");
        companies.add("ALD AUTOMOTIVE, S.A.");
        companies.add("ALPHABET");
        companies.add("ARC ALEMANIA");
        companies.add("ARC BELGICA");
        companies.add("ARC DINAMARCA");
        companies.add("ARC EUROPA");
        companies.add("ARC FINLANDIA");
        companies.add("ARC FRANCIA");
        companies.add("ARC HUNGRIA");
        companies.add("ARC ITALIA");
        companies.add("ARC PAISES BAJOS");
        companies.add("ARC PORTUGAL");
        companies.add("ARC REINO UNIDO");
        companies.add("ARC RUMANIA");
        companies.add("ARC SUIZA PROFESIONALES");
        companies.add("ASEGRUP");
        companies.add("ASISTENCIA PLUS");
        companies.add("AUDI CLASS");
        companies.add("AVIS-BUDGET");
        companies.add("BBVA SEGUROS");
        companies.add("CAIXA RENTING");
        companies.add("CARGEST S.L.");
        companies.add("CASER FIDELIA VIAJE");
        companies.add("CASER GESTIONADO POR CASER");
        companies.add("CASER GESTIONADO POR RACE");
        companies.add("CHEVROLET");
        companies.add("CITROEN");
        companies.add("CLICK RENT");
        companies.add("CLIENTE RACE");
        companies.add("CONFORMGEST");
        companies.add("DASWELT");
        companies.add("DEMANDA");
        companies.add("DOMINGO ALONSO");
        companies.add("DUCATI");
        companies.add("ENTERPRISE");
        companies.add("FIDELIDADE");
        companies.add("FORD");
        companies.add("GENESIS");
        companies.add("GRUPO PSA");
        companies.add("HERTZ");
        companies.add("HYUNDAI");
        companies.add("ITV GESTORIA RACE");
        companies.add("JAGUAR");
        companies.add("KIA");
        companies.add("KORANDO");
        companies.add("LAND ROVER");
        companies.add("LEASE PLAN");
        companies.add("LIBERTY SEGUROS");
        companies.add("LITUANIA");
        companies.add("MAHINDRA");
        companies.add("MARBENJO RENT A CAR");
        companies.add("MAZDA");
        companies.add("MEDIA 2 SEGUROS");
        companies.add("MERCEDES");
        companies.add("MMT SEGUROS");
        companies.add("MUSEPAN");
        companies.add("N.A.F. (NORUEGA)");
        companies.add("NUMERARIOS RACE AUTO");
        companies.add("NUMERARIOS RACE EMPRESA");
        companies.add("NUMERARIOS RACE MOTO");
        companies.add("NUMERARIOS RACE PERSONAL");
        companies.add("NUMERARIOS RACE PREMIUM");
        companies.add("O.A.M.T.C. (AUSTRIA)");
        companies.add("OPEL ESPAÑA");
        companies.add("PARCOURS");
        companies.add("PEUGEOT");
        companies.add("PROPIETARIOS RACE");
        companies.add("RACE");
        companies.add("RACE CLASSIC");
        companies.add("RACE CONDUCE MÁS COCHES");
        companies.add("RACE GARANTIAS MECANICAS");
        companies.add("RACE MOTO URBANA");
        companies.add("RACE MOTORISTAS");
        companies.add("RACE VEHÍCULO DECLARADO");
        companies.add("SEAT ASISTENCIA");
        companies.add("SIXT");
        companies.add("SKODA");
        companies.add("SOCIO UNLIMITED");
        companies.add("SOCIOS BANCO SANTANDER");
        companies.add("SOLISS");
        companies.add("T.C.B. (BELGICA)");
        companies.add("T.C.S. (SUIZA)");
        companies.add("TCARAVAN CLUB");
        companies.add("UNION MUTUA ASISTENCIAL");
        companies.add("VOLKSWAGEN");
        companies.add("VOLVO");

        return companies;
    }
}
