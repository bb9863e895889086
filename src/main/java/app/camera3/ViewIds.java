/*
 * Declares int constants, labelled as resource identifiers, named by an upper- or lower-case
 * letter A to Z with a bare form and suffixes 0, 1 and 2. Upper-case letters P to Z have no
 * suffix-2 entry, while every lower-case letter has all four. As static final primitives with
 * constant initializers they are compile-time constants, so code that reads them gets the value
 * copied in at compile time. Changing a value here therefore needs its users recompiled, and the
 * constants can serve as switch case labels.
 */
package app.camera3;

/** Resource identifiers. */
public final class ViewIds {
  /**
   * Upper-case group: each letter lists its bare name first, then suffixes 0, 1 and 2 in that
   * order.
   */
  public static final int idUpperA = 2131230964;
  public static final int idUpperA0 = 2131231057;
  public static final int idUpperA1 = 2131231150;
  public static final int idUpperA2 = 2131231247;
  public static final int idUpperB = 2131230965;
  public static final int idUpperB0 = 2131231058;
  public static final int idUpperB1 = 2131231151;
  public static final int idUpperB2 = 2131231248;
  public static final int idUpperC = 2131230966;
  public static final int idUpperC0 = 2131231059;
  public static final int idUpperC1 = 2131231152;
  public static final int idUpperC2 = 2131231249;
  public static final int idUpperD = 2131230967;
  public static final int idUpperD0 = 2131231060;
  public static final int idUpperD1 = 2131231153;
  public static final int idUpperD2 = 2131231250;
  public static final int idUpperE = 2131230968;
  public static final int idUpperE0 = 2131231061;
  public static final int idUpperE1 = 2131231154;
  public static final int idUpperE2 = 2131231251;
  /**
   * Values do not step by a fixed amount from one letter to the next, so refer to each constant by
   * name rather than computing one from another.
   */
  public static final int idUpperF = 2131230994;
  public static final int idUpperF0 = 2131231062;
  public static final int idUpperF1 = 2131231155;
  public static final int idUpperF2 = 2131231252;
  public static final int idUpperG = 2131230995;
  public static final int idUpperG0 = 2131231063;
  public static final int idUpperG1 = 2131231156;
  public static final int idUpperG2 = 2131231253;
  public static final int idUpperH = 2131230996;
  public static final int idUpperH0 = 2131231064;
  public static final int idUpperH1 = 2131231157;
  public static final int idUpperH2 = 2131231254;
  public static final int idUpperI = 2131230997;
  public static final int idUpperI0 = 2131231065;
  public static final int idUpperI1 = 2131231158;
  public static final int idUpperI2 = 2131231255;
  public static final int idUpperJ = 2131230998;
  public static final int idUpperJ0 = 2131231066;
  public static final int idUpperJ1 = 2131231159;
  public static final int idUpperJ2 = 2131231256;
  public static final int idUpperK = 2131230999;
  public static final int idUpperK0 = 2131231067;
  public static final int idUpperK1 = 2131231160;
  public static final int idUpperK2 = 2131231257;
  public static final int idUpperL = 2131231000;
  public static final int idUpperL0 = 2131231068;
  public static final int idUpperL1 = 2131231161;
  public static final int idUpperL2 = 2131231258;
  public static final int idUpperM = 2131231001;
  public static final int idUpperM0 = 2131231069;
  public static final int idUpperM1 = 2131231162;
  public static final int idUpperM2 = 2131231305;
  public static final int idUpperN = 2131231002;
  public static final int idUpperN0 = 2131231070;
  public static final int idUpperN1 = 2131231163;
  public static final int idUpperN2 = 2131231306;
  public static final int idUpperO = 2131231003;
  public static final int idUpperO0 = 2131231093;
  public static final int idUpperO1 = 2131231164;
  public static final int idUpperO2 = 2131231307;
  /**
   * From P onward the upper-case entries stop at suffix 1.
   */
  public static final int idUpperP = 2131231004;
  public static final int idUpperP0 = 2131231094;
  public static final int idUpperP1 = 2131231165;
  public static final int idUpperQ = 2131231005;
  public static final int idUpperQ0 = 2131231095;
  public static final int idUpperQ1 = 2131231166;
  public static final int idUpperR = 2131231006;
  public static final int idUpperR0 = 2131231096;
  public static final int idUpperR1 = 2131231167;
  public static final int idUpperS = 2131231007;
  public static final int idUpperS0 = 2131231097;
  public static final int idUpperS1 = 2131231168;
  public static final int idUpperT = 2131231008;
  public static final int idUpperT0 = 2131231100;
  public static final int idUpperT1 = 2131231169;
  public static final int idUpperU = 2131231009;
  public static final int idUpperU0 = 2131231101;
  public static final int idUpperU1 = 2131231170;
  public static final int idUpperV = 2131231010;
  public static final int idUpperV0 = 2131231102;
  public static final int idUpperV1 = 2131231171;
  public static final int idUpperW = 2131231011;
  public static final int idUpperW0 = 2131231103;
  public static final int idUpperW1 = 2131231172;
  public static final int idUpperX = 2131231012;
  public static final int idUpperX0 = 2131231104;
  public static final int idUpperX1 = 2131231173;
  public static final int idUpperY = 2131231013;
  public static final int idUpperY0 = 2131231105;
  public static final int idUpperY1 = 2131231174;
  public static final int idUpperZ = 2131231014;
  public static final int idUpperZ0 = 2131231106;
  public static final int idUpperZ1 = 2131231175;

  /**
   * Lower-case group, same naming order, with a suffix-2 entry for every letter.
   */
  public static final int idLowerA = 2131230852;
  public static final int idLowerA0 = 2131231031;
  public static final int idLowerA1 = 2131231107;
  public static final int idLowerA2 = 2131231176;
  public static final int idLowerB = 2131230932;
  public static final int idLowerB0 = 2131231032;
  public static final int idLowerB1 = 2131231108;
  public static final int idLowerB2 = 2131231177;
  public static final int idLowerC = 2131230933;
  public static final int idLowerC0 = 2131231033;
  public static final int idLowerC1 = 2131231109;
  public static final int idLowerC2 = 2131231178;
  public static final int idLowerD = 2131230934;
  public static final int idLowerD0 = 2131231034;
  public static final int idLowerD1 = 2131231110;
  public static final int idLowerD2 = 2131231179;
  public static final int idLowerE = 2131230935;
  public static final int idLowerE0 = 2131231035;
  public static final int idLowerE1 = 2131231111;
  public static final int idLowerE2 = 2131231180;
  public static final int idLowerF = 2131230936;
  public static final int idLowerF0 = 2131231036;
  public static final int idLowerF1 = 2131231112;
  public static final int idLowerF2 = 2131231181;
  public static final int idLowerG = 2131230937;
  public static final int idLowerG0 = 2131231037;
  public static final int idLowerG1 = 2131231113;
  public static final int idLowerG2 = 2131231182;
  public static final int idLowerH = 2131230938;
  public static final int idLowerH0 = 2131231038;
  public static final int idLowerH1 = 2131231114;
  public static final int idLowerH2 = 2131231183;
  public static final int idLowerI = 2131230939;
  public static final int idLowerI0 = 2131231039;
  public static final int idLowerI1 = 2131231115;
  public static final int idLowerI2 = 2131231184;
  public static final int idLowerJ = 2131230940;
  public static final int idLowerJ0 = 2131231040;
  public static final int idLowerJ1 = 2131231116;
  public static final int idLowerJ2 = 2131231185;
  public static final int idLowerK = 2131230941;
  public static final int idLowerK0 = 2131231041;
  public static final int idLowerK1 = 2131231117;
  public static final int idLowerK2 = 2131231186;
  public static final int idLowerL = 2131230942;
  public static final int idLowerL0 = 2131231042;
  public static final int idLowerL1 = 2131231118;
  public static final int idLowerL2 = 2131231187;
  public static final int idLowerM = 2131230943;
  public static final int idLowerM0 = 2131231043;
  public static final int idLowerM1 = 2131231119;
  public static final int idLowerM2 = 2131231188;
  public static final int idLowerN = 2131230944;
  public static final int idLowerN0 = 2131231044;
  public static final int idLowerN1 = 2131231120;
  public static final int idLowerN2 = 2131231189;
  public static final int idLowerO = 2131230945;
  public static final int idLowerO0 = 2131231045;
  public static final int idLowerO1 = 2131231121;
  public static final int idLowerO2 = 2131231190;
  public static final int idLowerP = 2131230946;
  public static final int idLowerP0 = 2131231046;
  public static final int idLowerP1 = 2131231122;
  public static final int idLowerP2 = 2131231191;
  public static final int idLowerQ = 2131230947;
  public static final int idLowerQ0 = 2131231047;
  public static final int idLowerQ1 = 2131231123;
  public static final int idLowerQ2 = 2131231192;
  public static final int idLowerR = 2131230948;
  public static final int idLowerR0 = 2131231048;
  public static final int idLowerR1 = 2131231124;
  public static final int idLowerR2 = 2131231193;
  public static final int idLowerS = 2131230949;
  public static final int idLowerS0 = 2131231049;
  public static final int idLowerS1 = 2131231125;
  /**
   * As in the upper-case group, the suffix-2 values are not evenly spaced, so offsets between
   * neighbours carry no meaning for code.
   */
  public static final int idLowerS2 = 2131231216;
  public static final int idLowerT = 2131230950;
  public static final int idLowerT0 = 2131231050;
  public static final int idLowerT1 = 2131231126;
  public static final int idLowerT2 = 2131231217;
  public static final int idLowerU = 2131230951;
  public static final int idLowerU0 = 2131231051;
  public static final int idLowerU1 = 2131231127;
  public static final int idLowerU2 = 2131231218;
  public static final int idLowerV = 2131230952;
  public static final int idLowerV0 = 2131231052;
  public static final int idLowerV1 = 2131231128;
  public static final int idLowerV2 = 2131231231;
  public static final int idLowerW = 2131230953;
  public static final int idLowerW0 = 2131231053;
  public static final int idLowerW1 = 2131231146;
  public static final int idLowerW2 = 2131231232;
  public static final int idLowerX = 2131230954;
  public static final int idLowerX0 = 2131231054;
  public static final int idLowerX1 = 2131231147;
  public static final int idLowerX2 = 2131231234;
  public static final int idLowerY = 2131230955;
  public static final int idLowerY0 = 2131231055;
  public static final int idLowerY1 = 2131231148;
  public static final int idLowerY2 = 2131231242;
  public static final int idLowerZ = 2131230956;
  public static final int idLowerZ0 = 2131231056;
  public static final int idLowerZ1 = 2131231149;
  public static final int idLowerZ2 = 2131231245;
}
