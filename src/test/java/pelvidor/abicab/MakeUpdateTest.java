/*
 * Tests MakeUpdate, which turns two semicolon-separated files of banks (ABI) and branches (CAB)
 * into SQL files and their zip copies. Inputs are written to the paths the class itself uses,
 * found by percorso. After main runs, the test checks the exact ABI statements and how the CAB
 * rows are split between two statements.
 */
package pelvidor.abicab;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

public class MakeUpdateTest {

    /** The path the code writes that ends so, read from the compiled class: on Linux a plain file name. */
    static File percorso(String fine) throws Exception {
        // ISO-8859-1 maps each byte to one char, so string constants stored as ASCII in the class
        // bytes can be searched as text.
        String classe = new String(MakeUpdate.class.getResourceAsStream("MakeUpdate.class").readAllBytes(), StandardCharsets.ISO_8859_1);
        // The lazy [ -~]*? matches the shortest run of printable ASCII that starts with C:\ and
        // ends with fine. On Linux, File treats the backslashes as part of a single relative name.
        Matcher m = Pattern.compile("C:\\\\[ -~]*?" + Pattern.quote(fine)).matcher(classe);
        m.find();
        return new File(m.group());
    }

    static String riga(String... campi) {
        // For example, riga("a", "b") gives "a";"b" with each field wrapped in double quotes.
        return "\"" + String.join("\";\"", campi) + "\"";
    }

    static void controllaZip(File f) throws Exception {
        // The zip must be named after the file plus ".zip" and contain an entry with the file's
        // own name and identical bytes.
        try (ZipFile z = new ZipFile(f.getPath() + ".zip")) {
            assertArrayEquals(Files.readAllBytes(f.toPath()), z.getInputStream(z.getEntry(f.getName())).readAllBytes());
        }
    }

    @Test
    void generaLoSqlDiAbiECab() throws Exception {
        String v = "";
        List<String> abi = new ArrayList<>(List.of("intestazione"));
        // Expected in outabi.sql as abi '03069' (padded to five digits), nome 'BANCA INTESA' with
        // the apostrophe escaped, and data_fine null for the 9999-12-31 date.
        abi.add(riga(v, "3069", "BANCA INTESA SOCIETA' PER AZIONI", v, v, "ATTIVITA BANCARIA", v, v, v, v, v, v, "9999-12-31"));
        abi.add(riga(v, "05034", "BANCO BPM S.P.A.", v, v, "ATTIVITA BANCARIA", v, v, v, v, v, v, "2023-05-01"));
        // According to the expected output, this row (not ATTIVITA BANCARIA), the non-numeric
        // ABCDE row and the row ended in 1999 produce no statement.
        abi.add(riga(v, "01234", "FINANZIARIA SPA", v, v, "ALTRA ATTIVITA", v, v, v, v, v, v, "9999-12-31"));
        abi.add(riga(v, "ABCDE", "BANCA NULLA", v, v, "ATTIVITA BANCARIA", v, v, v, v, v, v, "9999-12-31"));
        abi.add(riga(v, "07601", "BANCA CHIUSA", v, v, "ATTIVITA BANCARIA", v, v, v, v, v, v, "1999-12-31"));
        List<String> cab = new ArrayList<>(List.of("intestazione"));
        // Expected with abi and cab padded, as '03069','01600'. The CAB 00000 row and the row
        // ended in 2019 do not appear in outcab.sql.
        cab.add(riga(v, v, "3069", v, "1600", v, v, v, "9999-12-31", v, v, "VIA D'AZEGLIO 1", "50100"));
        cab.add(riga(v, v, "03069", v, "00000", v, v, v, "9999-12-31", v, v, "VIA ZERO", "50100"));
        cab.add(riga(v, v, "03069", v, "01700", v, v, v, "2019-12-31", v, v, "VIA CHIUSA", "50100"));
        // 119 branches plus the first row make 120 value tuples, enough to fill one statement and
        // start a second.
        for (int i = 1; i <= 119; i++) {
            cab.add(riga(v, v, "05034", v, String.valueOf(11000 + i), v, v, v, "2024-01-31", v, v, "VIA " + i, "20100"));
        }
        Files.write(percorso("ATTIVITA.csv").toPath(), abi);
        Files.write(percorso("SUCCURSALI_BANCHE.csv").toPath(), cab);

        MakeUpdate.main(new String[0]);

        File outabi = percorso("outabi.sql");
        assertEquals(List.of(
                "replace into banche_abi set  abi = '03069', nome = 'BANCA INTESA', nome_esteso = 'BANCA INTESA SOCIETA\\' PER AZIONI', data_fine = null",
                "replace into banche_abi set  abi = '05034', nome = 'BANCO BPM', nome_esteso = 'BANCO BPM S.P.A.', data_fine = '2023-05-01'"),
                Files.readAllLines(outabi.toPath()));
        // conta goes on from the 2 ABI rows: a statement at 100, then the remainder
        File outcab = percorso("outcab.sql");
        List<String> righe = Files.readAllLines(outcab.toPath());
        assertEquals(2, righe.size());
        String inizio = "replace into banche_cab (abi, cab, indirizzo, cap) values ('03069','01600','VIA D\\'AZEGLIO 1','50100'),('05034','11001','VIA 1','20100'),";
        assertEquals(inizio, righe.get(0).substring(0, inizio.length()));
        // Splitting on "),(" counts 98 tuples: 03069 plus branches 11001 to 11097.
        assertEquals(98, righe.get(0).split("\\),\\(").length);
        // 93 is the length of the expected prefix, so the second statement must begin with branch
        // 11098.
        assertEquals("replace into banche_cab (abi, cab, indirizzo, cap) values ('05034','11098','VIA 98','20100'),", righe.get(1).substring(0, 93));
        // 22 tuples: 11098 to 11119, giving 98 + 22 = 120.
        assertEquals(22, righe.get(1).split("\\),\\(").length);
        // The last statement ends with its ";" and nothing follows it.
        assertEquals(righe.get(1).lastIndexOf(";"), righe.get(1).length() - 1);
        controllaZip(outabi);
        controllaZip(outcab);
    }

    @Test
    void abbrevia() {
        assertEquals("CR Firenze", MakeUpdate.abbrevia("Cassa di Risparmio di Firenze"));
        assertEquals("BANCA POPOLARE DI SONDRIO", MakeUpdate.abbrevia("BANCA POPOLARE DI SONDRIO SOCIETA' COOPERATIVA PER AZIONI"));
        assertEquals("BANCA SISTEMA", MakeUpdate.abbrevia("BANCA SISTEMA SPA"));
        assertEquals("KARNTNER SPARKASSE AKTIENGESELLSCHAFT", MakeUpdate.abbrevia("KARNTNER SPARKASSE AKTIENGESELLSCHAFT"));
        assertEquals("BANCA DI CHIARAMONTE GULFI", MakeUpdate.abbrevia("BANCA DI CREDITO COOPERATIVO DI CHIARAMONTE GULFI (RG)"));
        assertEquals("BCC ROMA", MakeUpdate.abbrevia("BANCA DI CREDITO COOPERATIVO DI ROMA IN BREVE BCC ROMA"));
    }

    @Test
    void padLeftZeros() {
        // Values are padded to five digits; longer ones come back unchanged.
        assertEquals("00123", MakeUpdate.padLeftZeros("123"));
        assertEquals("12345", MakeUpdate.padLeftZeros("12345"));
        assertEquals("123456", MakeUpdate.padLeftZeros("123456"));
    }
}
