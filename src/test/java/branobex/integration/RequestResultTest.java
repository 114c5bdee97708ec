/*
 * Checks RequestResult's map form across a JSON round trip. It also checks how each status answers
 * isComplete, isSuccess, isFailure and isRetry, and how assimilate merges another result into this
 * one.
 */
package branobex.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RequestResultTest {

    @Test
    public void mapFormSurvivesJson() throws Exception {
        RequestResult result = new RequestResult(RequestResult.STATUS_RETRY, "r1", List.of("slow"), null);
        result.setRetryWait(30);
        result.setMetaData(Map.of("node", "a"));
        Map map = (Map)JsonUtil.parse(JsonUtil.render(result.toMap()));
        // The map form holds retryWait as the string "30", and the constructor reads it back as
        // the int 30. An unset wait leaves the key out altogether.
        assertEquals("30", map.get("retryWait"));

        RequestResult back = new RequestResult(map);
        assertEquals("retry", back.getStatus());
        assertEquals("r1", back.getRequestID());
        assertEquals(List.of("slow"), back.getWarnings());
        assertEquals(30, back.getRetryWait());
        assertEquals(Map.of("node", "a"), back.getMetaData());
        assertFalse(new RequestResult().toMap().containsKey("retryWait"));
        // otoi drops the fraction, so "12.9" gives 12; atoi gives 0 for text that is not a number.
        assertEquals(12, RequestResult.otoi("12.9"));
        assertEquals(0, RequestResult.atoi("many"));
    }

    @Test
    public void statusRules() {
        RequestResult result = new RequestResult();
        assertFalse(result.isComplete());
        result.setStatus(RequestResult.STATUS_IN_PROCESS);
        // In process is neither complete, success nor failure. A warning counts as a completed
        // success, and retry as a completed failure.
        assertFalse(result.isComplete() || result.isSuccess() || result.isFailure());
        result.setStatus(RequestResult.STATUS_WARNING);
        assertTrue(result.isComplete() && result.isSuccess() && !result.isFailure());
        result.setStatus(RequestResult.STATUS_RETRY);
        assertTrue(result.isComplete() && result.isFailure() && result.isRetry() && !result.isSuccess());

        RequestResult ok = new RequestResult();
        ok.setStatus(RequestResult.STATUS_SUCCESS);
        // An added error outweighs a success status, so the result reports failure.
        ok.addError("broken");
        assertTrue(ok.isFailure());
        assertEquals(List.of("broken"), ok.getErrors());
    }

    @Test
    public void assimilateKeepsOwnValuesWhereTheOtherHasNone() {
        RequestResult mine = new RequestResult(RequestResult.STATUS_SUCCESS, "r1", null, null);
        mine.addWarning("first");
        RequestResult other = new RequestResult(null, null, List.of("second"), List.of("bad"));
        other.setRetryWait(5);
        mine.assimilate(other);
        // The other's errors turn the status into failure. The request ID is kept because the
        // other has none, the warnings are appended in order, and the other's retry wait is taken.
        assertEquals("failure", mine.getStatus());
        assertEquals("r1", mine.getRequestID());
        assertEquals(List.of("first", "second"), mine.getWarnings());
        assertEquals(List.of("bad"), mine.getErrors());
        assertEquals(5, mine.getRetryWait());

        // A retry status from the other replaces the earlier failure.
        mine.assimilate(new RequestResult(RequestResult.STATUS_RETRY, null, null, List.of("busy")));
        assertTrue(mine.isRetry());
    }
}
