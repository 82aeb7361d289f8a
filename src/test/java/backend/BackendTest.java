package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** The stand-in's rules that step 2 of sending money rests on. */
public class BackendTest {
    private final PackMoneyBackend backend;

    public BackendTest() throws Exception {
        backend = new PackMoneyBackend(0);
    }

    @After
    public void stop() {
        backend.stop();
    }

    private Object answer(String type, String... fields) {
        Map<String, String> p = new HashMap<>(Map.of("type", type));
        for (int i = 0; i < fields.length; i += 2) p.put(fields[i], fields[i + 1]);
        Map<String, Object> answer = backend.feesRates(p);
        return answer.get("error").equals(true) ? answer.get("message") : ((Map<?, ?>) answer.get(type)).get("amnt");
    }

    @Test
    public void feeIsFivePercentAndOneDollarAtLeast() {
        assertEquals("5.00", answer("fees", "toamount", "100"));
        assertEquals("1.00", answer("fees", "toamount", "10"));
        assertEquals("The amount must be a number above 0", answer("fees", "toamount", "ten"));
        assertEquals("The amount must be a number above 0", answer("fees", "toamount", "0"));
    }

    @Test
    public void everyCurrencyTheAppOffersHasARateToAmericanDollarAndNoOtherDoes() throws Exception {
        String arrays = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), "UTF-8");
        Matcher offered = Pattern.compile("<item>([^<]+)</item>").matcher(
                arrays.replaceFirst("(?s).*<string-array name=\"frCurrency\">(.*?)</string-array>.*", "$1"));
        int currencies = 0;
        while (offered.find()) {
            currencies++;
            assertTrue(offered.group(1), answer("rates", "frcurrency", offered.group(1), "tocurrency", "AMERICAN DOLLAR")
                    .toString().matches("[0-9.]+"));
        }
        assertTrue(currencies > 1);
        assertEquals("0.92", answer("rates", "frcurrency", "EURO", "tocurrency", "AMERICAN DOLLAR"));
        assertEquals("No rate from YEN to AMERICAN DOLLAR", answer("rates", "frcurrency", "YEN", "tocurrency", "AMERICAN DOLLAR"));
        assertEquals("No rate from EURO to EURO", answer("rates", "frcurrency", "EURO", "tocurrency", "EURO"));
    }
}
