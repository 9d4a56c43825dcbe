package bratania.android.lockpattern.utils;

import bratania.android.lockpattern.collect.Lists;
import bratania.android.underdogs.NonNull;

import java.util.List;
import java.util.Random;

/**
 * Provides utilities that related to random values.
 */
public class Randoms
{

    private Randoms()
    {
    }

    /**
     * Random instance. Internal use only.
     */
    private static final Random RANDOM = new Random();

    /**
     * Gets an int random value.
     *
     * @return an int value.
     */
    public static int randInt()
    {
        return RANDOM.nextInt((int) Math.abs(System.nanoTime() % Integer.MAX_VALUE) + 1);
    }

    /**
     * Gets an int random value in the given range {@code [0..upperBound)}.
     *
     * @param upperBound the upper range (it's exclusive).
     * @return an int value in the given range. If {@code upperBound <= 0}, return {@code 0}.
     */
    public static int randInt(int upperBound)
    {
        return upperBound > 0 ? randInt() % upperBound : 0;
    }

    /**
     * Gets an {@code int} array with random values, in the range {@code [startInclusive..endExclusive)}.
     *
     * @param startInclusive the value to start with (inclusive).
     * @param endExclusive   the value to end at (exclusive).
     * @return the array that contains the random result. If {@code endExclusive <= startInclusive}, return an empty array.
     */
    @NonNull
    public static int[] randIntArray(int startInclusive, int endExclusive)
    {
        // Also covers equal bounds, e.g. (3, 3) gives an empty array.
        if (endExclusive <= startInclusive)
            return new int[0];
        // Fill with every value in range, then draw without replacement so each value appears
        // exactly once.
        List<Integer> intList = Lists.newArrayList();
        for (int i = startInclusive; i < endExclusive; i++)
            intList.add(i);

        int[] result = new int[intList.size()];
        for (int i = 0; i < result.length; i++)
        {
            // The bound shrinks by one each pass, matching the list after the previous removal.
            int randomPosInList = randInt(intList.size());
            // E.g. (2, 5) yields a permutation of 2, 3 and 4, such as [4, 2, 3].
            result[i] = intList.get(randomPosInList);
            intList.remove(randomPosInList);
        }

        return result;
    }

    /**
     * Gets an {@code int} array with random values, in the range {@code [0..endExclusive)}.
     *
     * @param endExclusive the value to end at (exclusive).
     * @return the array that contains the random result. If {@code endExclusive <= 0}, return an empty array.
     */
    @NonNull
    public static int[] randIntArray(int endExclusive)
    {
        return randIntArray(0, endExclusive);
    }
}
