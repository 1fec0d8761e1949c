package com.jalverex.messaging.util.internal;

import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Util class for utility operations on value validation
 */
@Internal
@ProviderType
public final class Validation {

    /**
     * Static checks that throw IllegalArgumentException with the caller's message. The private
     * constructor keeps the class from being instantiated.
     */
    private Validation() {
    }

    /**
     * Throws when the whole string matches the pattern; a match on part of the string is not
     * enough. toTest must be non-null.
     */
    public static void regexMatchIllegal(String toTest, Pattern pattern, String message) {
        final Matcher matcher = pattern.matcher(toTest);
        if (matcher.matches()) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * The regex is compiled on every call, so the Pattern overload is better for repeated checks.
     */
    public static void regexMatchIllegal(String toTest, String regex, String message) {
        if (toTest.matches(regex)) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @param obj     Will throw IllegalArgumentException if this argument is null
     * @param message Error message for the exception.
     * @param <T>     Type of the checked object
     * @throws IllegalArgumentException if first argument is null
     */
    public static <T> void nullIllegal(T obj, String message) throws IllegalArgumentException {

        if (null == obj) {
            throw new IllegalArgumentException(message);
        }
    }

    public static <T> void nullOrEmptyIllegal(byte[] array, String message)  throws IllegalArgumentException {
        // Null arrays and zero-length arrays are rejected in the same way.
        if(null == array || 0 == array.length){
            throw new IllegalArgumentException(message);
        }
    }

    public static <T> void nullOrEmptyIllegal(String s, String message)  throws IllegalArgumentException {
        if(null == s || s.isEmpty()){
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws when the predicate accepts s, so the predicate has to describe the illegal case.
     */
    public static <T> void predicateIllegal(Predicate<String> predicate, String s, String message)  throws IllegalArgumentException {
        if(predicate.test(s)){
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Will throw illegal if the input value isn't 0 <= value
     *
     * @param i       Value to be validated
     * @param message Error message for the exception.
     * @throws IllegalArgumentException if check fails
     */
    public static void nonNaturalNumbersIllegal(int i, String message) throws IllegalArgumentException {
        // Zero passes and only negative values are rejected.
        if (0 > i) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Will throw illegal if the input value isn't lowerBoundary <= value
     *
     * @param lowerBoundary Inclusive lower boundary
     * @param i             Value to be checked
     * @param message       Error message for the exception.
     * @throws IllegalArgumentException if check fails
     */
    public static void smallerThanNumbersIllegal(int lowerBoundary, int i, String message) throws IllegalArgumentException {
        // The lower bound itself passes. For example, with bound 1 the value 1 is accepted and 0
        // is rejected.
        if (lowerBoundary > i) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Will throw illegal if the input value isn't lowerBoundary <= value
     *
     * @param lowerBoundary Inclusive lower boundary
     * @param i             Value to be checked
     * @param message       Error message for the exception.
     * @throws IllegalArgumentException if check fails
     */
    public static void smallerThanNumbersIllegal(long lowerBoundary, long i, String message) throws IllegalArgumentException {
        if (lowerBoundary > i) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Will throw illegal if the input value isn't [lowerBoundary,highBoundary]
     *
     * @param lowerBoundary Inclusive lower boundary
     * @param highBoundary  Inclusive higher boundary
     * @param i             Value to be checked
     * @param message       Error message for the exception
     * @throws IllegalArgumentException if check fails
     */
    public static void outOfRangeIllegal(int lowerBoundary, int highBoundary, int i, String message) throws IllegalArgumentException {
        // Both bounds are inclusive. With bounds 0 and 2, the values 0, 1 and 2 pass, while -1 and
        // 3 fail.
        if (lowerBoundary > i || highBoundary < i) {
            throw new IllegalArgumentException(message);
        }
    }


}
