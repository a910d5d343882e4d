/*
 * Builds MySQL import scripts for the bank tables from two semicolon-separated CSV exports. Each
 * file is read once only to count rows, then again to write the output. The bank file yields one
 * REPLACE INTO banche_abi statement per kept bank, and the branch file yields multi-row REPLACE
 * INTO banche_cab statements; both outputs are then zipped. Short bank names come from abbrevia,
 * which tries a fixed map and otherwise strips legal-form wording.
 */
package pelvidor.abicab;

import au.com.bytecode.opencsv.CSVReader;

import it.tnx.Zip;
import it.tnx.commons.DateUtils;
import it.tnx.commons.cu;
import it.tnx.commons.dbu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Genera gli script sql per le tabelle banche_abi e banche_cab partendo dai CSV ABI e CAB.
 */
public class MakeUpdate {

    public static void main(String[] args) throws FileNotFoundException, IOException, SQLException {
        //esempi abbrevia
        String nomeBanca = "Cassa di Risparmio di Firenze";
        // This name is a key in ABBREVIAZIONI, so it prints "CR Firenze". The next two names match
        // no key and no stripped pattern, so they print unchanged.
        String abbreviazione = abbrevia(nomeBanca);
        System.out.println("Abbreviazione di " + nomeBanca + ": " + abbreviazione);

        nomeBanca = "Unicredit Group";
        abbreviazione = abbrevia(nomeBanca);
        System.out.println("Abbreviazione di " + nomeBanca + ": " + abbreviazione);

        
        nomeBanca = "Banco BPM";
        abbreviazione = abbrevia(nomeBanca);
        System.out.println("Abbreviazione di " + nomeBanca + ": " + abbreviazione);
        
        //sql abi+cab
        File ftababi = new File("C:\\lavori\\esempio\\private\\Invoicex_altro\\abicab\\2025-02-14_ATTIVITA.csv");
        // The arguments are separator ';', quote '"' and one skipped header line. This pass only
        // counts data rows, giving the total for the progress percentage.
        CSVReader csvr = new CSVReader(new FileReader(ftababi), ';', '"', 1);
        int contarighetotali = 0;
        String line[];
        while ((line = csvr.readNext()) != null) {
            contarighetotali++;
        }
        csvr.close();
        System.out.println("contarighetotali abi = " + contarighetotali);
        File ftababicab = new File("C:\\lavori\\esempio\\private\\Invoicex_altro\\abicab\\2025-02-17_SUCCURSALI_BANCHE.csv");
        csvr = new CSVReader(new FileReader(ftababicab), ';', '"', 1);
        contarighetotali = 0;
        while ((line = csvr.readNext()) != null) {
            contarighetotali++;
        }
        csvr.close();
        System.out.println("contarighetotali cab = " + contarighetotali);
        csvr = new CSVReader(new FileReader(ftababi), ';', '"', 1);
        int rigan = 0;
        int perc = 0;
        String abi = "";
        // conta counts kept bank rows and then keeps counting kept branch rows, so it drives the
        // CAB batching below as well as the final printed total.
        int conta = 0;
        File outabi = new File("C:\\lavori\\esempio\\private\\Invoicex_altro\\abicab\\outabi.sql");
        FileWriter outabiw = new FileWriter(outabi);
        File outcab = new File("C:\\lavori\\esempio\\private\\Invoicex_altro\\abicab\\outcab.sql");
        FileWriter outcabw = new FileWriter(outcab);
        while ((line = csvr.readNext()) != null) {
            //echo percentuale
            rigan++;
            // Every 100 rows the percentage is computed with integer division; for example, row
            // 300 of 1200 gives 25.
            if ((rigan % 100) == 0) {
                perc = ((100 * rigan) / contarighetotali);
                String s = perc + "% [" + abi + "]";
            }
            // A malformed row, such as one with fewer than 13 fields, throws. The exception is
            // printed and the loop goes on with the next row.
            try {
                String campi[] = line;
                String sql = "replace into banche_abi set ";
                String fine = campi[12];
                Date dataFine = cu.toDate(fine);
                String tipo = campi[5];
                abi = campi[1];
                // The code keeps at most five characters and is redone as a zero-padded five-digit
                // number, so "1025" becomes "01025".
                abi = StringUtils.left(abi, 5);
                abi = String.format("%05d", cu.i0(abi));
                if (!abi.equals("00000")
                        && tipo.equals("ATTIVITA BANCARIA")
                        && (fine.equals("9999-12-31") || DateUtils.getYear(dataFine) > 2000)) {
                    conta++;
                    String abbr = abbrevia(campi[2]);
                    String sqlc = " abi = " + dbu.sql(abi);
                    sqlc += ", nome = " + dbu.sql(abbr);
                    sqlc += ", nome_esteso = " + dbu.sql(campi[2]);
                    // An end year of 9999 marks an open-ended bank and is stored as NULL.
                    sqlc += ", data_fine = " + dbu.sql(DateUtils.getYear(dataFine) == 9999 ? null : dataFine);
                    sql += sqlc;

                    // The statement is always written; when the short name is 8 characters or
                    // fewer, or longer than 30, it is also echoed for inspection.
                    if (abbr.length() > 8 && abbr.length() <= 30) {

                    } else {
                        System.out.println("sqlc = " + sql + "\n");
                    }
                    IOUtils.write(sql + "\n", outabiw);
                }

            } catch (Exception ex) {
                ex.printStackTrace();//logga errore
            }
        }
        csvr.close();
        //cab
        csvr = new CSVReader(new FileReader(ftababicab), ';', '"', 1);
        String sql = "replace into banche_cab (abi, cab, indirizzo, cap) values ";
        String sqlrep = "";
        while ((line = csvr.readNext()) != null) {
            rigan++;

            try {
                String campi[] = line;
                // Field 2 is the ABI, 4 the CAB, 8 the end date, 11 the address and 12 the postal
                // code. Both codes get the same five-digit padding as for banks.
                String fine = campi[8];
                Date dataFine = cu.toDate(fine);
                abi = campi[2];
                abi = StringUtils.left(abi, 5);
                abi = String.format("%05d", cu.i0(abi));
                String cab = campi[4];
                cab = StringUtils.left(cab, 5);
                cab = String.format("%05d", cu.i0(cab));
                String indirizzo = campi[11];
                String cap = campi[12];
                // Branches are kept only if their end date is open-ended or after 2020, a later
                // cut-off than the 2000 used for banks.
                if (!abi.equals("00000")
                        && !cab.equals("00000")
                        && (fine.equals("9999-12-31") || DateUtils.getYear(dataFine) > 2020)) {
                    conta++;
                    String sqlc = "(" + dbu.sql(abi);
                    sqlc += "," + dbu.sql(cab);
                    sqlc += "," + dbu.sql(indirizzo);
                    sqlc += "," + dbu.sql(cap);
                    sqlc += ")";
                    sqlrep += (sqlrep.equals("") ? "" : ",") + sqlc;

                    // A batch is flushed each time conta reaches a multiple of 100. Because conta
                    // continues from the bank count, the first batch can hold fewer than 100
                    // tuples.
                    if ((conta % 100) == 0) {
                        IOUtils.write(sql + sqlrep + ";\n", outcabw);
                        sqlrep = "";
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();//logga errore
            }
        }
        csvr.close();
        // This writes the tuples left after the last full batch. If conta ended on a multiple of
        // 100, sqlrep is already empty.
        if ((conta % 100) != 0) {
            if (!sqlrep.equals("")) {
                IOUtils.write(sql + sqlrep + ";\n", outcabw);
            }
        }

        // The writers are closed first so their buffered text is on disk before the archives are
        // built.
        outabiw.close();
        outcabw.close();
        Zip.createZip(outabi.getAbsolutePath(), outabi.getAbsolutePath() + ".zip");
        Zip.createZip(outcab.getAbsolutePath(), outcab.getAbsolutePath() + ".zip");
        System.out.println("conta = " + conta);
        //test
        String test = "BANCA PATAVINA CREDITO COOPERATVO DI SANT'ELENA E PIOVE DI SACCO, SOCIETA' COOPERATIVA";
        // The cut at ", " leaves "BANCA PATAVINA CREDITO COOPERATVO DI SANT'ELENA E PIOVE DI
        // SACCO".
        System.out.println(abbrevia(test));
        test = "BANCA DI CREDITO COOPERATIVO - CASSA RURALE ED ARTIGIANA 'MARIA SS. DI GULFI' DI CHIARAMONTE GULFI (RG)";
        // The cut at " - " leaves "BANCA DI CREDITO COOPERATIVO". The later replacement needs a
        // trailing space after that phrase, so it does not apply.
        System.out.println(abbrevia(test));
        test = "KARNTNER SPARKASSE AKTIENGESELLSCHAFT";
        System.out.println(abbrevia(test));

    }
    /**
     * Maps exact, case-sensitive full names to fixed short forms; a hit skips all stripping.
     */
    private static final Map<String, String> ABBREVIAZIONI = new HashMap<>();

    static {
        ABBREVIAZIONI.put("Credito Emiliano", "Credem"); // Banca italiana
        ABBREVIAZIONI.put("Cassa di Risparmio di Firenze", "CR Firenze"); // Banca italiana
    }

    /**
     * substringBefore returns the whole string when the marker is absent, so each cut leaves names
     * without that marker unchanged.
     */
    public static String abbrevia(String nomeBanca) {
        if (ABBREVIAZIONI.containsKey(nomeBanca)) {
            return ABBREVIAZIONI.get(nomeBanca);
        } else {
            //first try
            nomeBanca = StringUtils.substringBefore(nomeBanca, " - ");
            nomeBanca = StringUtils.substringBefore(nomeBanca, ", ");
            //uniche
            nomeBanca = StringUtils.substringBefore(nomeBanca, "-BANCA");
            nomeBanca = StringUtils.substringBefore(nomeBanca, "-CREDITO");
            nomeBanca = StringUtils.substringBefore(nomeBanca, "-CASSA");
            nomeBanca = StringUtils.replace(nomeBanca, " -", "");
            nomeBanca = StringUtils.replace(nomeBanca, ",", "");
            // Longer legal-form phrases come before the shorter ones they contain. The other order
            // would remove " SOCIETA' COOPERATIVA" first and leave " PER AZIONI" behind.
            nomeBanca = StringUtils.replace(nomeBanca, " SOCIETA\' COOPERATIVA PER AZIONI A RESPONSABILITA\' LIMITATA", "");
            nomeBanca = StringUtils.replace(nomeBanca, " SOCIETA\' COOPERATIVA PER AZIONI", "");
            nomeBanca = StringUtils.replace(nomeBanca, "CREDITO COOPERATIVO SOCIETA' COOPERATIVA", "");
            nomeBanca = StringUtils.replace(nomeBanca, " SOCIETA\' COOPERATIVA", "");
            nomeBanca = StringUtils.replace(nomeBanca, " SOCIETA'COOPERATIVA", "");
            nomeBanca = StringUtils.replace(nomeBanca, " SOCIETA\' PER AZIONI", "");
            nomeBanca = StringUtils.replace(nomeBanca, " A RESPONSABILITA\' LIMITATA", "");
            nomeBanca = StringUtils.replace(nomeBanca, " IN AMMINISTRAZIONE STRAORDINARIA", "");
            nomeBanca = StringUtils.replace(nomeBanca, " IN LIQUIDAZIONE COATTA AMMINISTRATIVA", "");
            nomeBanca = StringUtils.replace(nomeBanca, " RESPONSABILITA\' LIMITATA", "");
            nomeBanca = StringUtils.replace(nomeBanca, " IN LIQUIDAZIONE", "");

            //BANCA DI CREDITO COOPERATIVO
            nomeBanca = StringUtils.replace(nomeBanca, "BANCA DI CREDITO COOPERATIVO ", "BANCA ");
            nomeBanca = StringUtils.replace(nomeBanca, " - S.P.A.", "");
            nomeBanca = StringUtils.replace(nomeBanca, " - SPA", "");
            nomeBanca = StringUtils.replace(nomeBanca, " S.P.A.", "");
            // chomp removes " SPA" only at the very end of the name.
            nomeBanca = StringUtils.chomp(nomeBanca, " SPA");
            nomeBanca = StringUtils.replace(nomeBanca, " S.C.", "");
            nomeBanca = StringUtils.replace(nomeBanca, " CREDITO COOPERATIVO S. C. IN L.C.A.", "");
            nomeBanca = StringUtils.replace(nomeBanca, "  BANCA DI CREDITO COOPERATIVO", "");
            nomeBanca = StringUtils.chomp(nomeBanca, "-");
            nomeBanca = StringUtils.chomp(nomeBanca, ",");
            nomeBanca = StringUtils.trim(nomeBanca);
            // Drops a parenthesised tail such as "(RG)".
            nomeBanca = StringUtils.substringBefore(nomeBanca, " (");
            // substringAfter returns an empty string when the marker is missing, so each cut is
            // guarded. When present, only the declared short form after the marker is kept.
            if (nomeBanca.indexOf("ABBREVIATO ") >= 0) {
                nomeBanca = StringUtils.substringAfter(nomeBanca, "ABBREVIATO ");
            }
            if (nomeBanca.indexOf("IN BREVE ") >= 0) {
                nomeBanca = StringUtils.substringAfter(nomeBanca, "IN BREVE ");
            }
            if (nomeBanca.indexOf("O IN FORMA ABBREVIATA ") >= 0) {
                nomeBanca = StringUtils.substringAfter(nomeBanca, "O IN FORMA ABBREVIATA ");
            }
            if (nomeBanca.indexOf("IN FORMA ABBREVIATA ") >= 0) {
                nomeBanca = StringUtils.substringAfter(nomeBanca, "IN FORMA ABBREVIATA ");
            }
            return nomeBanca;
        }
    }

    /**
     * Left-pads to five characters, so "123" becomes "00123". Longer input is returned unchanged,
     * and null input throws NullPointerException.
     */
    public static String padLeftZeros(String input) {
        int lunghezza = input.length();
        if (lunghezza < 5) {
            StringBuilder sb = new StringBuilder();
            for (int i = 5 - lunghezza; i > 0; i--) {
                sb.append('0');
            }
            sb.append(input);
            return sb.toString();
        } else {
            return input;
        }
    }
}
