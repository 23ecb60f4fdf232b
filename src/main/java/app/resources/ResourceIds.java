/*
 * Holds two groups of fixed integer data and no behaviour: a long run of int fields under the
 * resource-index comment, and a set of int arrays of hexadecimal ids under the attribute-id
 * comment. The int fields are compile-time constants, so the compiler copies their values into
 * each class that reads them. The arrays are built once when the class is initialized, and every
 * reader shares those same array objects. No code here ties an index field to any particular
 * array, so each member is read only by its own name.
 */
package app.resources;

/**
 * Declared final with only static members, so it cannot be subclassed and every member is reached
 * through the class name, for example ResourceIds.indexUpperA0.
 */
public final class ResourceIds {

    // resource index
    public final static int indexUpperA0 = 32;
    /**
     * Each of these fields is a static final int set from a literal, which makes it a compile-time
     * constant that is inlined into every class that uses it, so a changed value here only takes
     * effect in classes that are recompiled with this one.
     */
    public final static int indexUpperA1 = 1;
    /**
     * Values repeat across the list: indexUpperA2 is 9, the same as indexUpperF4, indexUpperP and
     * indexUpperL3, and many fields are 0 or 1. A value therefore does not identify its field, and
     * a switch using two equal constants as case labels fails to compile because Java requires
     * distinct labels.
     */
    public final static int indexUpperA2 = 9;
    /**
     * From indexUpperA4 to indexUpperZ4, the fields ending in 4 run without a gap from 4 to 29 in
     * letter order, one step per letter; for example indexUpperD4 is 4 + 3 = 7, D being three
     * letters after A.
     */
    public final static int indexUpperA4 = 4;
    /**
     * indexUpperA5 to indexUpperD5 take 58 to 61, continuing just after indexLowerZ5 at 57, while
     * indexUpperF5, indexUpperG5 and indexUpperH5 start again at 0, 1 and 2, so the fields ending
     * in 5 do not form a single rising sequence.
     */
    public final static int indexUpperA5 = 58;
    /**
     * The upper-case fields ending in 0 go from 32 at indexUpperA0 to 36 at indexUpperE0, then
     * indexUpperF0 takes 38, so none of them holds 37; indexUpperG0 and indexUpperH0 continue with
     * 39 and 40.
     */
    public final static int indexUpperB0 = 33;
    public final static int indexUpperB1 = 2;
    public final static int indexUpperB4 = 5;
    public final static int indexUpperB5 = 59;
    public final static int indexUpperC0 = 34;
    /**
     * Fields ending in 3 count up from 0 at indexUpperC3 to 9 at indexUpperL3, then start again at
     * 0 with indexUpperQ3 and reach 7 at indexUpperX3, so for example indexUpperE3 and
     * indexUpperS3 both hold 2.
     */
    public final static int indexUpperC3 = 0;
    public final static int indexUpperC4 = 6;
    public final static int indexUpperC5 = 60;
    public final static int indexUpperD0 = 35;
    /**
     * The upper-case fields ending in 2 restart at 0 several times: D2 and E2, G2 and H2, J2 and
     * K2, M2 and N2 each hold 0 and 1, P2 to R2 hold 0 to 2, and W2 to Z2 hold 0 to 3, while
     * indexUpperA2 alone holds 9.
     */
    public final static int indexUpperD2 = 0;
    public final static int indexUpperD3 = 1;
    public final static int indexUpperD4 = 7;
    public final static int indexUpperD5 = 61;
    public final static int indexUpperE0 = 36;
    public final static int indexUpperE2 = 1;
    public final static int indexUpperE3 = 2;
    public final static int indexUpperE4 = 8;
    public final static int indexUpperF0 = 38;
    public final static int indexUpperF3 = 3;
    public final static int indexUpperF4 = 9;
    public final static int indexUpperF5 = 0;
    /**
     * Upper-case fields with no digit suffix rise from 0 at indexUpperG to 11 at indexUpperR;
     * indexUpperV then restarts at 0 and indexUpperW jumps to 2, so among V to Z the value 1 does
     * not occur and indexUpperZ ends at 5.
     */
    public final static int indexUpperG = 0;
    public final static int indexUpperG0 = 39;
    public final static int indexUpperG2 = 0;
    public final static int indexUpperG3 = 4;
    public final static int indexUpperG4 = 10;
    public final static int indexUpperG5 = 1;
    public final static int indexUpperH = 1;
    public final static int indexUpperH0 = 40;
    public final static int indexUpperH2 = 1;
    public final static int indexUpperH3 = 5;
    public final static int indexUpperH4 = 11;
    public final static int indexUpperH5 = 2;
    public final static int indexUpperI = 2;
    public final static int indexUpperI3 = 6;
    public final static int indexUpperI4 = 12;
    public final static int indexUpperJ = 3;
    /**
     * The upper-case 0 series restarts here: indexUpperJ0 to indexUpperP0 take 0 to 6 one step per
     * letter, and indexUpperZ0 is 0 again, so indexUpperJ0 and indexUpperZ0 are equal.
     */
    public final static int indexUpperJ0 = 0;
    public final static int indexUpperJ2 = 0;
    public final static int indexUpperJ3 = 7;
    public final static int indexUpperJ4 = 13;
    public final static int indexUpperK = 4;
    public final static int indexUpperK0 = 1;
    public final static int indexUpperK2 = 1;
    public final static int indexUpperK3 = 8;
    public final static int indexUpperK4 = 14;
    public final static int indexUpperL = 5;
    public final static int indexUpperL0 = 2;
    /**
     * indexUpperL1 and indexUpperN1 both hold 0; from indexUpperN1 the series climbs one per
     * letter to 12 at indexUpperZ1, for example indexUpperR1 is 0 + 4 = 4, while indexUpperA1 and
     * indexUpperB1 above hold 1 and 2.
     */
    public final static int indexUpperL1 = 0;
    public final static int indexUpperL3 = 9;
    public final static int indexUpperL4 = 15;
    public final static int indexUpperM = 6;
    public final static int indexUpperM0 = 3;
    public final static int indexUpperM2 = 0;
    public final static int indexUpperM4 = 16;
    public final static int indexUpperN = 7;
    public final static int indexUpperN0 = 4;
    public final static int indexUpperN1 = 0;
    public final static int indexUpperN2 = 1;
    public final static int indexUpperN4 = 17;
    public final static int indexUpperO = 8;
    public final static int indexUpperO0 = 5;
    public final static int indexUpperO1 = 1;
    public final static int indexUpperO4 = 18;
    public final static int indexUpperP = 9;
    public final static int indexUpperP0 = 6;
    public final static int indexUpperP1 = 2;
    public final static int indexUpperP2 = 0;
    public final static int indexUpperP4 = 19;
    public final static int indexUpperQ = 10;
    public final static int indexUpperQ1 = 3;
    public final static int indexUpperQ2 = 1;
    public final static int indexUpperQ3 = 0;
    public final static int indexUpperQ4 = 20;
    public final static int indexUpperR = 11;
    public final static int indexUpperR1 = 4;
    public final static int indexUpperR2 = 2;
    public final static int indexUpperR3 = 1;
    public final static int indexUpperR4 = 21;
    public final static int indexUpperS1 = 5;
    public final static int indexUpperS3 = 2;
    public final static int indexUpperS4 = 22;
    public final static int indexUpperT1 = 6;
    public final static int indexUpperT3 = 3;
    public final static int indexUpperT4 = 23;
    public final static int indexUpperU1 = 7;
    public final static int indexUpperU3 = 4;
    public final static int indexUpperU4 = 24;
    /**
     * indexUpperV restarts the no-suffix upper-case run at 0, equal to indexUpperG, so the two
     * cannot both be case labels in one switch.
     */
    public final static int indexUpperV = 0;
    public final static int indexUpperV1 = 8;
    public final static int indexUpperV3 = 5;
    public final static int indexUpperV4 = 25;
    public final static int indexUpperW = 2;
    public final static int indexUpperW1 = 9;
    public final static int indexUpperW2 = 0;
    public final static int indexUpperW3 = 6;
    public final static int indexUpperW4 = 26;
    public final static int indexUpperX = 3;
    public final static int indexUpperX1 = 10;
    public final static int indexUpperX2 = 1;
    public final static int indexUpperX3 = 7;
    public final static int indexUpperX4 = 27;
    public final static int indexUpperY = 4;
    public final static int indexUpperY1 = 11;
    public final static int indexUpperY2 = 2;
    public final static int indexUpperY4 = 28;
    public final static int indexUpperZ = 5;
    public final static int indexUpperZ0 = 0;
    public final static int indexUpperZ1 = 12;
    public final static int indexUpperZ2 = 3;
    public final static int indexUpperZ4 = 29;
    /**
     * Lower-case fields ending in 0 run without a gap from 6 here to 31 at indexLowerZ0, one per
     * letter; for example indexLowerM0 is 6 + 12 = 18, M being twelve letters after A.
     */
    public final static int indexLowerA0 = 6;
    /**
     * After this field, indexLowerC1 restarts at 0 and the series climbs one per letter to 12 at
     * indexLowerO1, jumps to 15 at indexLowerP1 and 16 at indexLowerQ1, and then restarts at 0
     * with indexLowerS1, indexLowerU1 and indexLowerZ1.
     */
    public final static int indexLowerA1 = 1;
    /**
     * indexLowerA2 to indexLowerD2 hold 13 to 16, indexLowerE2 and indexLowerF2 skip to 19 and 20,
     * then the series restarts at 1 with indexLowerI2 rising to 8 at indexLowerP2, and again at 0
     * with indexLowerR2 rising to 8 at indexLowerZ2.
     */
    public final static int indexLowerA2 = 13;
    /**
     * Lower-case fields ending in 3 run without a gap from 4 here to 20 at indexLowerQ3, one per
     * letter, while indexLowerX3 and indexLowerZ3 both hold 0.
     */
    public final static int indexLowerA3 = 4;
    /**
     * Lower-case fields ending in 5 rise by one per letter from 30 here to 51 at indexLowerV5;
     * indexLowerW5 then takes 54, and the run resumes one per letter to 57 at indexLowerZ5, with
     * no field in this list holding 52 or 53 in that series.
     */
    public final static int indexLowerA5 = 30;
    public final static int indexLowerB0 = 7;
    public final static int indexLowerB2 = 14;
    public final static int indexLowerB3 = 5;
    public final static int indexLowerB5 = 31;
    public final static int indexLowerC0 = 8;
    public final static int indexLowerC1 = 0;
    public final static int indexLowerC2 = 15;
    public final static int indexLowerC3 = 6;
    public final static int indexLowerC5 = 32;
    public final static int indexLowerD0 = 9;
    public final static int indexLowerD1 = 1;
    public final static int indexLowerD2 = 16;
    public final static int indexLowerD3 = 7;
    public final static int indexLowerD5 = 33;
    public final static int indexLowerE0 = 10;
    public final static int indexLowerE1 = 2;
    public final static int indexLowerE2 = 19;
    public final static int indexLowerE3 = 8;
    public final static int indexLowerE5 = 34;
    public final static int indexLowerF0 = 11;
    public final static int indexLowerF1 = 3;
    public final static int indexLowerF2 = 20;
    public final static int indexLowerF3 = 9;
    public final static int indexLowerF5 = 35;
    public final static int indexLowerG0 = 12;
    public final static int indexLowerG1 = 4;
    public final static int indexLowerG3 = 10;
    /**
     * indexLowerG4 to indexLowerQ4 count 0 to 10, then indexLowerR4 is 12 and indexLowerS4 is 14;
     * indexLowerU4 and indexLowerW4 restart at 0, and indexLowerX4 to indexLowerZ4 hold 1 to 3.
     */
    public final static int indexLowerG4 = 0;
    public final static int indexLowerG5 = 36;
    public final static int indexLowerH0 = 13;
    public final static int indexLowerH1 = 5;
    public final static int indexLowerH3 = 11;
    public final static int indexLowerH4 = 1;
    public final static int indexLowerH5 = 37;
    public final static int indexLowerI0 = 14;
    public final static int indexLowerI1 = 6;
    public final static int indexLowerI2 = 1;
    public final static int indexLowerI3 = 12;
    public final static int indexLowerI4 = 2;
    public final static int indexLowerI5 = 38;
    public final static int indexLowerJ0 = 15;
    public final static int indexLowerJ1 = 7;
    public final static int indexLowerJ2 = 2;
    public final static int indexLowerJ3 = 13;
    public final static int indexLowerJ4 = 3;
    public final static int indexLowerJ5 = 39;
    public final static int indexLowerK0 = 16;
    public final static int indexLowerK1 = 8;
    public final static int indexLowerK2 = 3;
    public final static int indexLowerK3 = 14;
    public final static int indexLowerK4 = 4;
    public final static int indexLowerK5 = 40;
    /**
     * Lower-case fields with no digit suffix rise from 0 here to 7 at indexLowerS, then
     * indexLowerV and indexLowerW restart at 0 and 1, so indexLowerL and indexLowerV are equal.
     */
    public final static int indexLowerL = 0;
    public final static int indexLowerL0 = 17;
    public final static int indexLowerL1 = 9;
    public final static int indexLowerL2 = 4;
    public final static int indexLowerL3 = 15;
    public final static int indexLowerL4 = 5;
    public final static int indexLowerL5 = 41;
    public final static int indexLowerM = 1;
    public final static int indexLowerM0 = 18;
    public final static int indexLowerM1 = 10;
    public final static int indexLowerM2 = 5;
    public final static int indexLowerM3 = 16;
    public final static int indexLowerM4 = 6;
    public final static int indexLowerM5 = 42;
    public final static int indexLowerN = 2;
    public final static int indexLowerN0 = 19;
    public final static int indexLowerN1 = 11;
    public final static int indexLowerN2 = 6;
    public final static int indexLowerN3 = 17;
    public final static int indexLowerN4 = 7;
    public final static int indexLowerN5 = 43;
    public final static int indexLowerO = 3;
    public final static int indexLowerO0 = 20;
    public final static int indexLowerO1 = 12;
    public final static int indexLowerO2 = 7;
    public final static int indexLowerO3 = 18;
    public final static int indexLowerO4 = 8;
    public final static int indexLowerO5 = 44;
    public final static int indexLowerP = 4;
    public final static int indexLowerP0 = 21;
    public final static int indexLowerP1 = 15;
    public final static int indexLowerP2 = 8;
    public final static int indexLowerP3 = 19;
    public final static int indexLowerP4 = 9;
    public final static int indexLowerP5 = 45;
    public final static int indexLowerQ = 5;
    public final static int indexLowerQ0 = 22;
    public final static int indexLowerQ1 = 16;
    public final static int indexLowerQ3 = 20;
    public final static int indexLowerQ4 = 10;
    public final static int indexLowerQ5 = 46;
    public final static int indexLowerR = 6;
    public final static int indexLowerR0 = 23;
    public final static int indexLowerR2 = 0;
    public final static int indexLowerR4 = 12;
    public final static int indexLowerR5 = 47;
    public final static int indexLowerS = 7;
    public final static int indexLowerS0 = 24;
    public final static int indexLowerS1 = 0;
    public final static int indexLowerS2 = 1;
    public final static int indexLowerS4 = 14;
    public final static int indexLowerS5 = 48;
    public final static int indexLowerT0 = 25;
    public final static int indexLowerT2 = 2;
    public final static int indexLowerT5 = 49;
    public final static int indexLowerU0 = 26;
    public final static int indexLowerU1 = 0;
    public final static int indexLowerU2 = 3;
    public final static int indexLowerU4 = 0;
    public final static int indexLowerU5 = 50;
    public final static int indexLowerV = 0;
    public final static int indexLowerV0 = 27;
    public final static int indexLowerV1 = 1;
    public final static int indexLowerV2 = 4;
    public final static int indexLowerV5 = 51;
    public final static int indexLowerW = 1;
    public final static int indexLowerW0 = 28;
    public final static int indexLowerW2 = 5;
    public final static int indexLowerW4 = 0;
    /**
     * indexLowerW5 breaks the one-per-letter step of its series, being 54 where indexLowerV5 is
     * 51.
     */
    public final static int indexLowerW5 = 54;
    public final static int indexLowerX0 = 29;
    public final static int indexLowerX2 = 6;
    public final static int indexLowerX3 = 0;
    public final static int indexLowerX4 = 1;
    public final static int indexLowerX5 = 55;
    public final static int indexLowerY0 = 30;
    public final static int indexLowerY2 = 7;
    public final static int indexLowerY4 = 2;
    public final static int indexLowerY5 = 56;
    public final static int indexLowerZ0 = 31;
    public final static int indexLowerZ1 = 0;
    public final static int indexLowerZ2 = 8;
    public final static int indexLowerZ3 = 0;
    public final static int indexLowerZ4 = 3;
    public final static int indexLowerZ5 = 57;

    // attribute id sets
    public final static int[] styleableLowerA = {0x7f030041,
            0x7f030048,
            0x7f030049,
            0x7f0300d2,
            0x7f0300d3,
            0x7f0300d4,
            0x7f0300d5,
            0x7f0300d6,
            0x7f0300d7,
            0x7f0300fb,
            0x7f03010f,
            0x7f030110,
            0x7f030129,
            0x7f030181,
            0x7f030187,
            0x7f03018d,
            0x7f03018e,
            0x7f030191,
            0x7f03019d,
            0x7f0301aa,
            0x7f030217,
            0x7f03024f,
            0x7f03027f,
            0x7f030286,
            0x7f030287,
            0x7f0302d6,
            0x7f0302d9,
            0x7f030330,
            0x7f03033a};

    /**
     * Unlike the int fields, these arrays are not compile-time constants: each is created when the
     * class is initialized and every reader gets a reference to the same object. Every array
     * listed keeps its ids in ascending numeric order, and styleableLowerA above has 29 entries,
     * so its valid positions run 0 to 28.
     */
    public final static int[] styleableLowerB = {0x10100b3};

    /**
     * A one-element array such as this has only position 0; reading position 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final static int[] styleableLowerC = {0x101013f};

    /**
     * This array has length 0, so a loop over it runs no times and reading any position, even 0,
     * throws ArrayIndexOutOfBoundsException; a fixed-position read works only after a length
     * check.
     */
    public final static int[] styleableLowerD = {};

    /**
     * Five of its six ids also appear in styleableLowerA, and only 0x7f0300ae does not, so one id
     * can sit at different positions in different arrays: 0x7f030181 is at position 3 here but at
     * position 13 in styleableLowerA.
     */
    public final static int[] styleableLowerE = {0x7f030041,
            0x7f030048,
            0x7f0300ae,
            0x7f030181,
            0x7f0302d9,
            0x7f03033a};

    /**
     * Two ids, positions 0 and 1.
     */
    public final static int[] styleableLowerF = {0x7f03013e,
            0x7f03019e};

    /**
     * The ids fall in two ranges, those starting 0x101 and those starting 0x7f03; ascending order
     * puts the single 0x10100f2 at position 0 ahead of all seven 0x7f03 ids, and the same ordering
     * holds in every mixed array below.
     */
    public final static int[] styleableLowerG = {0x10100f2,
            0x7f030078,
            0x7f030079,
            0x7f03020c,
            0x7f03020d,
            0x7f03024b,
            0x7f0302b0,
            0x7f0302b2};

    /**
     * Holds exactly the same six ids in the same order as styleableZ3, yet the two are separate
     * array objects, so == between them is false while Arrays.equals is true, and writing an
     * element of one does not change the other.
     */
    public final static int[] styleableLowerH = {0x101011c,
            0x1010194,
            0x1010195,
            0x1010196,
            0x101030c,
            0x101030d};

    /**
     * 0x1010199 is at position 1 here, at position 0 in styleableLowerJ, and is the only entry of
     * styleableA4.
     */
    public final static int[] styleableLowerI = {0x10100d0,
            0x1010199};

    public final static int[] styleableLowerJ = {0x1010199,
            0x1010449,
            0x101044a,
            0x101044b};

    /**
     * Eight ids: the three starting 0x101 take positions 0 to 2 and the five starting 0x7f03 take
     * positions 3 to 7.
     */
    public final static int[] styleableLowerK = {0x10100d4,
            0x101048f,
            0x1010540,
            0x7f030129,
            0x7f03013f,
            0x7f030203,
            0x7f030204,
            0x7f0302d0};

    /**
     * Four ids; 0x7f0302cc, which would fall between the second and third, is not here but does
     * appear in styleableB2.
     */
    public final static int[] styleableLowerT = {0x7f0302ca,
            0x7f0302cb,
            0x7f0302cd,
            0x7f0302ce};

    public final static int[] styleableLowerU = {0x7f030201,
            0x7f030202};

    public final static int[] styleableLowerX = {0x1010119,
            0x7f0302c0,
            0x7f03032e,
            0x7f03032f};

    public final static int[] styleableLowerY = {0x1010142,
            0x7f03032b,
            0x7f03032c,
            0x7f03032d};

    /**
     * 0x1010034 is the smallest id here and also opens styleableUpperA, styleableUpperU,
     * styleableO2, styleableE5 and styleableJ5; being the lowest value in each, ascending order
     * places it at position 0 in all six.
     */
    public final static int[] styleableLowerZ = {0x1010034,
            0x101016d,
            0x101016e,
            0x101016f,
            0x1010170,
            0x1010392,
            0x1010393};

    /**
     * Twenty-one ids, positions 0 to 20; its last four, 0x7f03016b, 0x7f030174, 0x7f030301 and
     * 0x7f03031d, are also the last four of styleableF4.
     */
    public final static int[] styleableUpperA = {0x1010034,
            0x7f03003b,
            0x7f03003c,
            0x7f03003d,
            0x7f03003e,
            0x7f03003f,
            0x7f030118,
            0x7f030119,
            0x7f03011a,
            0x7f03011b,
            0x7f03011d,
            0x7f03011e,
            0x7f03011f,
            0x7f030120,
            0x7f030155,
            0x7f03016b,
            0x7f030174,
            0x7f0301c0,
            0x7f030206,
            0x7f030301,
            0x7f03031d};

    /**
     * The largest array here, with 125 ids at positions 0 to 124; only the first two start with
     * 0x101, so every 0x7f03 id sits at position 2 or later.
     */
    public final static int[] styleableUpperB = {0x1010057,
            0x10100ae,
            0x7f030001,
            0x7f030002,
            0x7f030003,
            0x7f030004,
            0x7f030005,
            0x7f030006,
            0x7f030007,
            0x7f030008,
            0x7f030009,
            0x7f03000a,
            0x7f03000b,
            0x7f03000c,
            0x7f03000d,
            0x7f03000f,
            0x7f030010,
            0x7f030011,
            0x7f030012,
            0x7f030013,
            0x7f030014,
            0x7f030015,
            0x7f030016,
            0x7f030017,
            0x7f030018,
            0x7f030019,
            0x7f03001a,
            0x7f03001b,
            0x7f03001c,
            0x7f03001d,
            0x7f03001e,
            0x7f03001f,
            0x7f030023,
            0x7f030027,
            0x7f030028,
            0x7f030029,
            0x7f03002a,
            0x7f03003a,
            0x7f030060,
            0x7f030071,
            0x7f030072,
            0x7f030073,
            0x7f030074,
            0x7f030075,
            0x7f03007b,
            0x7f03007c,
            0x7f030088,
            0x7f03008f,
            0x7f0300b4,
            0x7f0300b5,
            0x7f0300b6,
            0x7f0300b7,
            0x7f0300b8,
            0x7f0300b9,
            0x7f0300ba,
            0x7f0300c1,
            0x7f0300c2,
            0x7f0300c9,
            0x7f0300df,
            0x7f03010c,
            0x7f03010d,
            0x7f03010e,
            0x7f030111,
            0x7f030113,
            0x7f030123,
            0x7f030124,
            0x7f030126,
            0x7f030127,
            0x7f030128,
            0x7f03018d,
            0x7f03019c,
            0x7f030208,
            0x7f030209,
            0x7f03020a,
            0x7f03020b,
            0x7f03020e,
            0x7f03020f,
            0x7f030210,
            0x7f030211,
            0x7f030212,
            0x7f030213,
            0x7f030214,
            0x7f030215,
            0x7f030216,
            0x7f030265,
            0x7f030266,
            0x7f030267,
            0x7f03027e,
            0x7f030280,
            0x7f03028b,
            0x7f03028d,
            0x7f03028e,
            0x7f03028f,
            0x7f0302a0,
            0x7f0302a1,
            0x7f0302a2,
            0x7f0302a3,
            0x7f0302bd,
            0x7f0302be,
            0x7f0302e0,
            0x7f03030c,
            0x7f03030e,
            0x7f03030f,
            0x7f030310,
            0x7f030312,
            0x7f030313,
            0x7f030314,
            0x7f030315,
            0x7f030318,
            0x7f030319,
            0x7f03033c,
            0x7f03033d,
            0x7f03033e,
            0x7f03033f,
            0x7f03035a,
            0x7f030363,
            0x7f030364,
            0x7f030365,
            0x7f030366,
            0x7f030367,
            0x7f030368,
            0x7f030369,
            0x7f03036a,
            0x7f03036b,
            0x7f03036c};

    /**
     * Seven ids, all starting 0x7f03.
     */
    public final static int[] styleableUpperC = {0x7f030042,
            0x7f03004c,
            0x7f03004e,
            0x7f03018f,
            0x7f030230,
            0x7f030254,
            0x7f030359};

    /**
     * Eleven ids; the last three, at positions 8 to 10, are exactly the contents of styleableE1,
     * so position 8 here holds what position 0 holds there.
     */
    public final static int[] styleableUpperD = {0x7f03004a,
            0x7f030129,
            0x7f030149,
            0x7f03014a,
            0x7f03014b,
            0x7f03014c,
            0x7f03014d,
            0x7f030188,
            0x7f03025f,
            0x7f030261,
            0x7f030262};

    /**
     * Shares its first two ids, 0x7f03004a and 0x7f030129, with styleableUpperD, so positions 0
     * and 1 hold the same values in both arrays.
     */
    public final static int[] styleableUpperE = {0x7f03004a,
            0x7f030129,
            0x7f0301a2,
            0x7f0301a5,
            0x7f0301a7,
            0x7f0301a8,
            0x7f0301ab,
            0x7f0301b7,
            0x7f0301b8,
            0x7f0301b9,
            0x7f0301bf,
            0x7f030237};

    /**
     * Thirteen ids; the last two, 0x7f0302a5 and 0x7f0302a8, make up the whole of styleableI2.
     */
    public final static int[] styleableUpperF = {0x1010440,
            0x7f03004a,
            0x7f030055,
            0x7f030056,
            0x7f030057,
            0x7f030058,
            0x7f030059,
            0x7f03005b,
            0x7f03005c,
            0x7f03005d,
            0x7f03017b,
            0x7f0302a5,
            0x7f0302a8};

    /**
     * A single id at position 0.
     */
    public final static int[] styleableUpperS = {0x7f03002b};

    /**
     * Thirteen ids; its first two, 0x101013f and 0x1010140, also appear in styleableJ5 at
     * positions 3 and 4, and 0x101013f alone forms styleableLowerC.
     */
    public final static int[] styleableUpperT = {0x101013f,
            0x1010140,
            0x7f03007f,
            0x7f030080,
            0x7f030081,
            0x7f030083,
            0x7f030084,
            0x7f030085,
            0x7f0300d8,
            0x7f0300d9,
            0x7f0300da,
            0x7f0300db,
            0x7f0300dc};

    /**
     * Forty-one ids: six starting 0x101 at positions 0 to 5, then thirty-five starting 0x7f03 at
     * positions 6 to 40.
     */
    public final static int[] styleableUpperU = {0x1010034,
            0x1010098,
            0x10100ab,
            0x101011f,
            0x101014f,
            0x10101e5,
            0x7f03008b,
            0x7f03008c,
            0x7f03008d,
            0x7f03008e,
            0x7f030090,
            0x7f030091,
            0x7f030092,
            0x7f030094,
            0x7f030095,
            0x7f030096,
            0x7f030097,
            0x7f030098,
            0x7f030099,
            0x7f03009a,
            0x7f03009f,
            0x7f0300a0,
            0x7f0300a1,
            0x7f0300a3,
            0x7f0300a7,
            0x7f0300a8,
            0x7f0300a9,
            0x7f0300aa,
            0x7f0300ab,
            0x7f0300ac,
            0x7f0300ad,
            0x7f030134,
            0x7f030186,
            0x7f030192,
            0x7f030196,
            0x7f030296,
            0x7f0302a5,
            0x7f0302a8,
            0x7f0302ad,
            0x7f03031a,
            0x7f03031e};

    /**
     * Seven ids; 0x7f0302a4 and 0x7f0302b4 also appear in styleableG2, at positions 1 and 2 there
     * but 4 and 6 here.
     */
    public final static int[] styleableI0 = {0x7f03008a,
            0x7f03009b,
            0x7f03009c,
            0x7f03009d,
            0x7f0302a4,
            0x7f0302b3,
            0x7f0302b4};

    /**
     * Seventeen ids, all starting 0x7f03, positions 0 to 16.
     */
    public final static int[] styleableQ0 = {0x7f0300b1,
            0x7f0300b2,
            0x7f0300dd,
            0x7f030140,
            0x7f030141,
            0x7f030142,
            0x7f030143,
            0x7f030144,
            0x7f030145,
            0x7f030146,
            0x7f030233,
            0x7f03029b,
            0x7f03029d,
            0x7f0302d1,
            0x7f030330,
            0x7f030331,
            0x7f03033b};

    /**
     * Two ids, positions 0 and 1.
     */
    public final static int[] styleableR0 = {0x7f0301c9,
            0x7f0301ca};

    /**
     * Five ids: three starting 0x101 then two starting 0x7f03.
     */
    public final static int[] styleableS0 = {0x10101a5,
            0x101031f,
            0x1010647,
            0x7f03002c,
            0x7f0301bc};

    /**
     * Four ids; 0x7f03007d at position 2 also opens styleableC2 and styleableF2.
     */
    public final static int[] styleableT0 = {0x1010107,
            0x7f030076,
            0x7f03007d,
            0x7f03007e};

    /**
     * Two ids, positions 0 and 1.
     */
    public final static int[] styleableU0 = {0x7f0301bb,
            0x7f0302cf};

    /**
     * Starts with 0x10100b3, the only id of styleableLowerB and also the first of styleableG1.
     */
    public final static int[] styleableV0 = {0x10100b3,
            0x7f0301c6,
            0x7f0301c7,
            0x7f0301c8,
            0x7f0301f5,
            0x7f0301fe,
            0x7f0301ff};

    /**
     * Eight ids, all starting 0x7f03.
     */
    public final static int[] styleableW0 = {0x7f030037,
            0x7f030038,
            0x7f03004f,
            0x7f0300b3,
            0x7f03011c,
            0x7f03017a,
            0x7f0302bc,
            0x7f030321};

    /**
     * Five ids, all starting 0x7f03.
     */
    public final static int[] styleableX0 = {0x7f030129,
            0x7f030147,
            0x7f030186,
            0x7f0302ad,
            0x7f0302b1};

    /**
     * styleableR1 holds only this array's first id, 0x7f030053, so position 0 matches in both.
     */
    public final static int[] styleableY0 = {0x7f030053,
            0x7f030054};

    /**
     * Seventeen ids, positions 0 to 16; 0x101000e at position 0 is also the first id of
     * styleableS2, styleableN3 and styleableV4.
     */
    public final static int[] styleableB1 = {0x101000e,
            0x7f03004a,
            0x7f03004b,
            0x7f03005f,
            0x7f030129,
            0x7f030134,
            0x7f03014e,
            0x7f03014f,
            0x7f030186,
            0x7f030190,
            0x7f030232,
            0x7f030285,
            0x7f030296,
            0x7f0302a5,
            0x7f0302a8,
            0x7f0302ad,
            0x7f030356};

    /**
     * A single id, equal to position 0 of styleableY0.
     */
    public final static int[] styleableR1 = {0x7f030053};

    /**
     * Two ids, positions 0 and 1.
     */
    public final static int[] styleableT1 = {0x7f0301b3,
            0x7f030207};

    /**
     * The seven ids are consecutive, so an id's position is its offset from the first: 0x7f030170
     * sits at position 0x170 - 0x16c = 4.
     */
    public final static int[] styleableW1 = {0x7f03016c,
            0x7f03016d,
            0x7f03016e,
            0x7f03016f,
            0x7f030170,
            0x7f030171,
            0x7f030172};

    /**
     * Ten ids: five starting 0x101 at positions 0 to 4 and five starting 0x7f03 at positions 5 to
     * 9.
     */
    public final static int[] styleableX1 = {0x1010532,
            0x1010533,
            0x101053f,
            0x101056f,
            0x1010570,
            0x7f03016a,
            0x7f030173,
            0x7f030174,
            0x7f030175,
            0x7f030354};

    /**
     * Three ids; two start with 0x101 and one with 0x7f03.
     */
    public final static int[] styleableY1 = {0x1010109,
            0x1010200,
            0x7f030176};

    /**
     * Twelve ids, all starting 0x101, positions 0 to 11.
     */
    public final static int[] styleableC1 = {0x101019d,
            0x101019e,
            0x10101a1,
            0x10101a2,
            0x10101a3,
            0x10101a4,
            0x1010201,
            0x101020b,
            0x1010510,
            0x1010511,
            0x1010512,
            0x1010513};

    /**
     * Two ids, both starting 0x101.
     */
    public final static int[] styleableD1 = {0x10101a5,
            0x1010514};

    /**
     * Three ids, identical to the last three of styleableUpperD.
     */
    public final static int[] styleableE1 = {0x7f03025f,
            0x7f030261,
            0x7f030262};

    /**
     * Nine ids: five starting 0x101 then four starting 0x7f03.
     */
    public final static int[] styleableF1 = {0x10100af,
            0x10100c4,
            0x1010126,
            0x1010127,
            0x1010128,
            0x7f030110,
            0x7f030112,
            0x7f030236,
            0x7f0302ac};

    /**
     * Four ids, all starting 0x101, led by 0x10100b3.
     */
    public final static int[] styleableG1 = {0x10100b3,
            0x10100f4,
            0x10100f5,
            0x1010181};

    /**
     * Two ids, both starting 0x101.
     */
    public final static int[] styleableH1 = {0x10102ac,
            0x10102ad};

    /**
     * Four consecutive ids, so 0x7f030045 sits at position 0x45 - 0x43 = 2.
     */
    public final static int[] styleableI1 = {0x7f030043,
            0x7f030044,
            0x7f030045,
            0x7f030046};

    /**
     * Five consecutive ids from 0x7f030219 to 0x7f03021d, positions 0 to 4.
     */
    public final static int[] styleableJ1 = {0x7f030219,
            0x7f03021a,
            0x7f03021b,
            0x7f03021c,
            0x7f03021d};

    /**
     * A single id; 0x1010220 also appears in styleableA3 at position 2.
     */
    public final static int[] styleableK1 = {0x1010220};

    /**
     * Twenty-one ids; positions 1 to 4 hold 0x10101b7 to 0x10101ba, the same four ids that fill
     * positions 0 to 3 of styleableQ2.
     */
    public final static int[] styleableM1 = {0x10100d4,
            0x10101b7,
            0x10101b8,
            0x10101b9,
            0x10101ba,
            0x10101e5,
            0x7f03004a,
            0x7f03004b,
            0x7f0300e6,
            0x7f030129,
            0x7f030191,
            0x7f030193,
            0x7f030194,
            0x7f030195,
            0x7f030197,
            0x7f030198,
            0x7f030296,
            0x7f0302a5,
            0x7f0302a8,
            0x7f0302d2,
            0x7f0302d3};

    /**
     * Three ids; the last two also appear in styleableI0.
     */
    public final static int[] styleableG2 = {0x7f030089,
            0x7f0302a4,
            0x7f0302b4};

    /**
     * Nine ids: one starting 0x101 then eight starting 0x7f03.
     */
    public final static int[] styleableH2 = {0x101020d,
            0x7f030100,
            0x7f030101,
            0x7f030102,
            0x7f030103,
            0x7f03028c,
            0x7f03036d,
            0x7f03036e,
            0x7f03036f};

    /**
     * Ten ids; its first four match positions 1 to 4 of styleableM1, each shifted down by one.
     */
    public final static int[] styleableQ2 = {0x10101b7,
            0x10101b8,
            0x10101b9,
            0x10101ba,
            0x7f0301a3,
            0x7f0301ac,
            0x7f0301ad,
            0x7f0301b4,
            0x7f0301b5,
            0x7f0301b9};

    /**
     * Ten ids; 0x10101e5 at position 0 is the only one starting 0x101.
     */
    public final static int[] styleableB2 = {0x10101e5,
            0x7f030082,
            0x7f03008b,
            0x7f03008d,
            0x7f030296,
            0x7f0302a5,
            0x7f0302a8,
            0x7f0302cc,
            0x7f0302d2,
            0x7f0302d3};

    /**
     * Holds the same two ids as styleableF2 but is a separate array object, so the two compare
     * equal with Arrays.equals and unequal with ==.
     */
    public final static int[] styleableC2 = {0x7f03007d,
            0x7f030357};

    /**
     * Same contents as styleableC2, kept as its own array object.
     */
    public final static int[] styleableF2 = {0x7f03007d,
            0x7f030357};

    /**
     * Two ids, the same pair that ends styleableUpperF.
     */
    public final static int[] styleableI2 = {0x7f0302a5,
            0x7f0302a8};

    /**
     * Two ids; styleableO2 is this pair with 0x1010034 placed before it.
     */
    public final static int[] styleableL2 = {0x101057f,
            0x7f030206};

    /**
     * Three ids: 0x1010034 at position 0, then the two ids of styleableL2 at positions 1 and 2.
     */
    public final static int[] styleableO2 = {0x1010034,
            0x101057f,
            0x7f030206};

    /**
     * Six ids, all starting 0x101; the first five also appear in styleableT2, but 0x10101e0 does
     * not.
     */
    public final static int[] styleableS2 = {0x101000e,
            0x10100d0,
            0x1010194,
            0x10101de,
            0x10101df,
            0x10101e0};

    /**
     * Twenty-three ids, positions 0 to 22: thirteen starting 0x101, then ten starting 0x7f03.
     */
    public final static int[] styleableT2 = {0x1010002,
            0x101000e,
            0x10100d0,
            0x1010106,
            0x1010194,
            0x10101de,
            0x10101df,
            0x10101e1,
            0x10101e2,
            0x10101e3,
            0x10101e4,
            0x10101e5,
            0x101026f,
            0x7f03000e,
            0x7f030020,
            0x7f030022,
            0x7f03002f,
            0x7f0300d1,
            0x7f030197,
            0x7f030198,
            0x7f030255,
            0x7f0302ab,
            0x7f030341};

    /**
     * Nine ids: seven starting 0x101 then two starting 0x7f03.
     */
    public final static int[] styleableU2 = {0x10100ae,
            0x101012c,
            0x101012d,
            0x101012e,
            0x101012f,
            0x1010130,
            0x1010131,
            0x7f030284,
            0x7f0302d4};

    /**
     * Twenty-one ids, positions 0 to 20; three start with 0x101 and eighteen with 0x7f03.
     */
    public final static int[] styleableV2 = {0x10100d4,
            0x10100dd,
            0x101011f,
            0x7f030129,
            0x7f030180,
            0x7f0301a2,
            0x7f0301a4,
            0x7f0301a6,
            0x7f0301a7,
            0x7f0301a8,
            0x7f0301a9,
            0x7f0301ac,
            0x7f0301ad,
            0x7f0301ae,
            0x7f0301af,
            0x7f0301b0,
            0x7f0301b1,
            0x7f0301b2,
            0x7f0301b6,
            0x7f0301b9,
            0x7f030237};

    /**
     * Three ids; 0x1010176 at position 0 is also at position 1 of styleableY3b.
     */
    public final static int[] styleableR3 = {0x1010176,
            0x10102c9,
            0x7f03025c};

    /**
     * A single id at position 0.
     */
    public final static int[] styleableS3 = {0x7f0302c9};

    /**
     * A single id; it differs from the single id of styleableC4 by one.
     */
    public final static int[] styleableT3 = {0x7f030358};

    /**
     * Two ids, positions 0 and 1.
     */
    public final static int[] styleableU3 = {0x7f03025e,
            0x7f030264};

    /**
     * Twelve ids: three starting 0x101, then nine starting 0x7f03.
     */
    public final static int[] styleableV3 = {0x10100c4,
            0x10100eb,
            0x10100f1,
            0x7f030150,
            0x7f030151,
            0x7f030152,
            0x7f030153,
            0x7f030154,
            0x7f0301c5,
            0x7f030295,
            0x7f0302bb,
            0x7f0302c1};

    /**
     * A single id at position 0.
     */
    public final static int[] styleableW3 = {0x7f03019f};

    /**
     * A single id at position 0.
     */
    public final static int[] styleableY3 = {0x7f03005a};

    /**
     * Seventeen ids, positions 0 to 16: four starting 0x101 then thirteen starting 0x7f03.
     */
    public final static int[] styleableA3 = {0x10100da,
            0x101011f,
            0x1010220,
            0x1010264,
            0x7f0300a7,
            0x7f0300ca,
            0x7f030106,
            0x7f03017c,
            0x7f030199,
            0x7f0301c2,
            0x7f030288,
            0x7f030289,
            0x7f03029e,
            0x7f03029f,
            0x7f0302d5,
            0x7f0302dd,
            0x7f03035c};

    /**
     * Ten ids from 0x7f0300e1 to 0x7f0300eb with 0x7f0300e6 absent, so past 0x7f0300e5 a position
     * is the offset minus one: 0x7f0300e9 is at 0xe9 - 0xe1 - 1 = 7.
     */
    public final static int[] styleableB3 = {0x7f0300e1,
            0x7f0300e2,
            0x7f0300e3,
            0x7f0300e4,
            0x7f0300e5,
            0x7f0300e7,
            0x7f0300e8,
            0x7f0300e9,
            0x7f0300ea,
            0x7f0300eb};

    /**
     * Four ids; its first two are the styleableI2 pair.
     */
    public final static int[] styleableM3 = {0x7f0302a5,
            0x7f0302a8,
            0x7f0302d2,
            0x7f0302d3};

    /**
     * Nineteen ids, positions 0 to 18: five starting 0x101, then fourteen starting 0x7f03.
     */
    public final static int[] styleableN3 = {0x101000e,
            0x1010024,
            0x1010146,
            0x10102de,
            0x10102df,
            0x7f03017e,
            0x7f03017f,
            0x7f0301bd,
            0x7f0301be,
            0x7f030322,
            0x7f030323,
            0x7f030324,
            0x7f030328,
            0x7f030329,
            0x7f03032a,
            0x7f030346,
            0x7f030347,
            0x7f030348,
            0x7f030349};

    /**
     * Three consecutive ids, positions 0 to 2.
     */
    public final static int[] styleableO3 = {0x7f0302b8,
            0x7f0302b9,
            0x7f0302ba};

    /**
     * Eight ids; 0x101011f at position 0 is the only one starting 0x101.
     */
    public final static int[] styleableP3 = {0x101011f,
            0x7f030021,
            0x7f030032,
            0x7f030047,
            0x7f03004a,
            0x7f03004b,
            0x7f030129,
            0x7f03022e};

    /**
     * Five ids: four starting 0x101 and then 0x7f03027f at position 4.
     */
    public final static int[] styleableY3b = {0x10100b2,
            0x1010176,
            0x101017b,
            0x1010262,
            0x7f03027f};

    /**
     * Identical in contents and order to styleableLowerH, but a distinct array object.
     */
    public final static int[] styleableZ3 = {0x101011c,
            0x1010194,
            0x1010195,
            0x1010196,
            0x101030c,
            0x101030d};

    /**
     * A single id, also present in styleableLowerI and styleableLowerJ.
     */
    public final static int[] styleableA4 = {0x1010199};

    /**
     * Fourteen ids: three starting 0x101 at positions 0 to 2, then eleven starting 0x7f03.
     */
    public final static int[] styleableB4 = {0x1010124,
            0x1010125,
            0x1010142,
            0x7f0302af,
            0x7f0302bf,
            0x7f0302de,
            0x7f0302df,
            0x7f0302e1,
            0x7f030325,
            0x7f030326,
            0x7f030327,
            0x7f030345,
            0x7f03034a,
            0x7f03034b};

    /**
     * A single id; 0x7f030357 also ends styleableC2 and styleableF2.
     */
    public final static int[] styleableC4 = {0x7f030357};

    /**
     * Three ids, all starting 0x101.
     */
    public final static int[] styleableD4 = {0x1010002,
            0x10100f2,
            0x101014f};

    /**
     * Twenty-five ids from 0x7f0302e2 to 0x7f0302fb with 0x7f0302f8 absent, so past 0x7f0302f7 a
     * position is the offset minus one: 0x7f0302fa is at 0x2fa - 0x2e2 - 1 = 23, and the last id
     * is at 24.
     */
    public final static int[] styleableE4 = {0x7f0302e2,
            0x7f0302e3,
            0x7f0302e4,
            0x7f0302e5,
            0x7f0302e6,
            0x7f0302e7,
            0x7f0302e8,
            0x7f0302e9,
            0x7f0302ea,
            0x7f0302eb,
            0x7f0302ec,
            0x7f0302ed,
            0x7f0302ee,
            0x7f0302ef,
            0x7f0302f0,
            0x7f0302f1,
            0x7f0302f2,
            0x7f0302f3,
            0x7f0302f4,
            0x7f0302f5,
            0x7f0302f6,
            0x7f0302f7,
            0x7f0302f9,
            0x7f0302fa,
            0x7f0302fb};

    /**
     * Sixteen ids: twelve starting 0x101 at positions 0 to 11, then four starting 0x7f03 at
     * positions 12 to 15.
     */
    public final static int[] styleableF4 = {0x1010095,
            0x1010096,
            0x1010097,
            0x1010098,
            0x101009a,
            0x101009b,
            0x1010161,
            0x1010162,
            0x1010163,
            0x1010164,
            0x10103ac,
            0x1010585,
            0x7f03016b,
            0x7f030174,
            0x7f030301,
            0x7f03031d};

    /**
     * A single id at position 0.
     */
    public final static int[] styleableT4 = {0x7f03031b};

    /**
     * Sixty-two ids, positions 0 to 61; the first three start with 0x101, and the styleableI2 pair
     * sits together inside the 0x7f03 range.
     */
    public final static int[] styleableV4 = {0x101000e,
            0x101009a,
            0x1010150,
            0x7f030065,
            0x7f030066,
            0x7f030067,
            0x7f030068,
            0x7f030069,
            0x7f03006a,
            0x7f03006b,
            0x7f03006c,
            0x7f03006d,
            0x7f03006e,
            0x7f03006f,
            0x7f0300ec,
            0x7f0300ed,
            0x7f0300ee,
            0x7f0300ef,
            0x7f0300f0,
            0x7f0300f1,
            0x7f03012c,
            0x7f03012d,
            0x7f03012e,
            0x7f03012f,
            0x7f030130,
            0x7f030131,
            0x7f030136,
            0x7f030137,
            0x7f030138,
            0x7f030139,
            0x7f03013a,
            0x7f03013b,
            0x7f03013c,
            0x7f030182,
            0x7f030183,
            0x7f030184,
            0x7f030185,
            0x7f030189,
            0x7f03018a,
            0x7f03018b,
            0x7f03018c,
            0x7f030268,
            0x7f030269,
            0x7f03026a,
            0x7f03026b,
            0x7f03026c,
            0x7f030275,
            0x7f030276,
            0x7f030277,
            0x7f030281,
            0x7f030282,
            0x7f030283,
            0x7f0302a5,
            0x7f0302a8,
            0x7f0302c4,
            0x7f0302c5,
            0x7f0302c6,
            0x7f0302c7,
            0x7f0302c8,
            0x7f0302da,
            0x7f0302db,
            0x7f0302dc};

    /**
     * Three ids, led by 0x1010034.
     */
    public final static int[] styleableE5 = {0x1010034,
            0x7f030132,
            0x7f030133};

    /**
     * Thirty ids, positions 0 to 29; the six ids 0x7f0300d2 to 0x7f0300d7 at positions 5 to 10
     * also sit together in styleableLowerA, at positions 3 to 8.
     */
    public final static int[] styleableI5 = {0x10100af,
            0x1010140,
            0x7f030077,
            0x7f0300af,
            0x7f0300b0,
            0x7f0300d2,
            0x7f0300d3,
            0x7f0300d4,
            0x7f0300d5,
            0x7f0300d6,
            0x7f0300d7,
            0x7f030217,
            0x7f030218,
            0x7f03022f,
            0x7f030237,
            0x7f03024d,
            0x7f03024e,
            0x7f03027f,
            0x7f0302d6,
            0x7f0302d7,
            0x7f0302d8,
            0x7f030330,
            0x7f030332,
            0x7f030333,
            0x7f030334,
            0x7f030335,
            0x7f030336,
            0x7f030337,
            0x7f030338,
            0x7f030339};

    /**
     * Seven ids: six starting 0x101, then 0x7f03004a at position 6.
     */
    public final static int[] styleableJ5 = {0x1010034,
            0x10100d5,
            0x10100f6,
            0x101013f,
            0x1010140,
            0x101014f,
            0x7f03004a};

    /**
     * Five ids; 0x1010000 at position 0 is the smallest value in any array of this class.
     */
    public final static int[] styleableK5 = {0x1010000,
            0x10100da,
            0x7f030260,
            0x7f030263,
            0x7f03031f};

    /**
     * Three ids; 0x7f03004a and 0x7f03004b also sit together in styleableB1, styleableM1 and
     * styleableP3.
     */
    public final static int[] styleableL5 = {0x10100d4,
            0x7f03004a,
            0x7f03004b};

    /**
     * A single id at position 0.
     */
    public final static int[] styleableM5 = {0x10100c4};

    /**
     * Three ids, all starting 0x101.
     */
    public final static int[] styleableN5 = {0x10100d0,
            0x10100f2,
            0x10100f3};

}
