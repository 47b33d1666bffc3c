/*
 * Runs the long-term simulation's main with standard output captured, then checks that its printed
 * summary agrees with the per-test FAIL lines.
 */
package com.allevio.test;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class SimulationTest {

    /** A test passes only when all its checks pass, so the summary agrees with the FAIL lines. */
    @Test
    void summaryCountsTestsWhoseChecksAllPassed() {
        // Output is swapped in and restored in finally, so a throwing main still leaves the
        // console in place.
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        try {
            ComprehensiveLongTermSimulation.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        String text = output.toString();
        Matcher run = Pattern.compile("Tests Run: (\\d+)").matcher(text);
        Matcher passed = Pattern.compile("Tests Passed: (\\d+)").matcher(text);
        assertTrue(run.find() && passed.find());
        // Splitting on each "TEST n: " header and skipping the text before the first gives one
        // chunk per test. With 5 run and 2 chunks holding "FAIL:", Passed must be 3.
        long failedTests = Arrays.stream(text.split("TEST \\d+: ")).skip(1).filter(test -> test.contains("FAIL:")).count();
        assertEquals(Integer.parseInt(run.group(1)) - failedTests, Integer.parseInt(passed.group(1)));
        assertEquals(failedTests == 0, text.contains("ALL TESTS PASSED"));
    }
}
