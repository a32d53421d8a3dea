/*
 * Fixed set of amino acid codes built on TypesafeEnum. Each constant passes a short id, a
 * one-letter name and a three-letter display name to the superclass.
 */
package org.dramevel.api;

public final class AminoAcidCodeEnum extends TypesafeEnum {
  /**
   * The deletion marker uses id -1 and name "-", outside the 1 to 21 range the residue codes use,
   * so its id cannot collide with any residue's.
   */
  public static final AminoAcidCodeEnum DEL = new AminoAcidCodeEnum((short)-1, "-", "del");
  /**
   * The twenty standard residues take ids 1 to 20 in declaration order, e.g. A is 1 and V is 20;
   * selenocysteine U follows as 21.
   */
  public static final AminoAcidCodeEnum A = new AminoAcidCodeEnum((short)1, "A", "Ala");
  public static final AminoAcidCodeEnum R = new AminoAcidCodeEnum((short)2, "R", "Arg");
  public static final AminoAcidCodeEnum N = new AminoAcidCodeEnum((short)3, "N", "Asn");
  public static final AminoAcidCodeEnum D = new AminoAcidCodeEnum((short)4, "D", "Asp");
  public static final AminoAcidCodeEnum C = new AminoAcidCodeEnum((short)5, "C", "Cys");
  public static final AminoAcidCodeEnum Q = new AminoAcidCodeEnum((short)6, "Q", "Gln");
  public static final AminoAcidCodeEnum E = new AminoAcidCodeEnum((short)7, "E", "Glu");
  public static final AminoAcidCodeEnum G = new AminoAcidCodeEnum((short)8, "G", "Gly");
  public static final AminoAcidCodeEnum H = new AminoAcidCodeEnum((short)9, "H", "His");
  public static final AminoAcidCodeEnum I = new AminoAcidCodeEnum((short)10, "I", "Ile");
  public static final AminoAcidCodeEnum L = new AminoAcidCodeEnum((short)11, "L", "Leu");
  public static final AminoAcidCodeEnum K = new AminoAcidCodeEnum((short)12, "K", "Lys");
  public static final AminoAcidCodeEnum M = new AminoAcidCodeEnum((short)13, "M", "Met");
  public static final AminoAcidCodeEnum F = new AminoAcidCodeEnum((short)14, "F", "Phe");
  public static final AminoAcidCodeEnum P = new AminoAcidCodeEnum((short)15, "P", "Pro");
  public static final AminoAcidCodeEnum S = new AminoAcidCodeEnum((short)16, "S", "Ser");
  public static final AminoAcidCodeEnum T = new AminoAcidCodeEnum((short)17, "T", "Thr");
  public static final AminoAcidCodeEnum W = new AminoAcidCodeEnum((short)18, "W", "Trp");
  public static final AminoAcidCodeEnum Y = new AminoAcidCodeEnum((short)19, "Y", "Tyr");
  public static final AminoAcidCodeEnum V = new AminoAcidCodeEnum((short)20, "V", "Val");

  // selenocysteine
  public static final AminoAcidCodeEnum U = new AminoAcidCodeEnum((short)21, "U", "Sec");

  /**
   * Private and in a final class, so the constants declared here are the only instances; the
   * arguments go unchanged to TypesafeEnum.
   */
  private AminoAcidCodeEnum(short id, String name, String displayName) {
    super(id, name, displayName);
  }
}
