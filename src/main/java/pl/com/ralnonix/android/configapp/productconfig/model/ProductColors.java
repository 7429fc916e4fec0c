/*
 * Defines every product colour as an integer id, lists the same 65 ids in a display order, and
 * stores one shared Color record per id in the static COLORS registry, which the static
 * initializer fills when the class loads. Callers look colours up through getColor, which returns
 * a new copy of the registered record, so the setters on Color change only that copy. A two-tone
 * Color holds the id of another registered colour in complementaryColorId, and
 * getComplementaryColor resolves that id through the same getColor lookup. getStringifiedId turns
 * an id into a display code by id range.
 */
package pl.com.ralnonix.android.configapp.productconfig.model;

import android.util.SparseArray;

public class ProductColors {

	/**
	 * Sentinel id for "no colour"; it is registered with an empty name and empty hex, and since
	 * 1000 is not above 1000, getStringifiedId leaves it as "1000".
	 */
	public static final int COLOR_NO_COLOR = 1000;
	/**
	 * Antibacterial variants are the plain id plus 2000, so 2011 prints as "AB11" and pairs with
	 * COLOR_BIALY (11).
	 */
	public static final int COLOR_BIALY_ANTIBACTERIAL = 2011;
	public static final int COLOR_BIALY = 11;
	public static final int COLOR_BEZOWY = 12;

	public static final int COLOR_KREMOWY = 41;
	public static final int COLOR_ZLOTY_MAT = 44;
	public static final int COLOR_SREBRNY_MAT = 43;
	public static final int COLOR_BRAZ_MAT = 46;
	public static final int COLOR_CZEKOLADOWY = 47;
	public static final int COLOR_ANTRACYT = 48;
	public static final int COLOR_CZARNY_MAT = 49;

	public static final int COLOR_CZERWONY_ANTIBACTERIAL = 2022;
	public static final int COLOR_CZERWONY = 22;
	public static final int COLOR_STAL_INOX = 21;
	public static final int COLOR_GRAFIT_METAL = 25;
	public static final int COLOR_ALUMINIUM_METAL = 26;
	public static final int COLOR_PLATYNA_METAL = 27;
	public static final int COLOR_GRAFIT_MAT = 28;
	public static final int COLOR_SATYNOWY = 29;
	public static final int COLOR_POMARANCZ = 32;
	public static final int COLOR_ZIELONY = 33;
	public static final int COLOR_ZIELONY_ANTIBACTERIAL = 2033;

	public static final int COLOR_MIEDZ_RUSTYK = 36;
	public static final int COLOR_INOX = 61;
	public static final int COLOR_CHROM = 63;
	public static final int COLOR_ZLOTO = 66;
	public static final int COLOR_CIEMNA_STAL = 67;
	public static final int COLOR_BIALA_PERLA = 70;
	public static final int COLOR_CZARNA_PERLA = 68;
	public static final int COLOR_SREBRNA_PERLA = 69;
	public static final int COLOR_SREBRNA_MGLA = 71;
	public static final int COLOR_BURZOWA_CHMURA = 72;
	public static final int COLOR_ZASTYGLA_LAWA = 73;
	public static final int COLOR_KSIEZYCOWA_LAWA = 74;
	public static final int COLOR_WULKANICZNA_LAWA = 75;
	public static final int COLOR_INOX_YANG = 76;
	public static final int COLOR_INOX_KLASYCZNY = 77;
	public static final int COLOR_INOX_YIN = 78;
	public static final int COLOR_SATYNOWY_BLASK = 79;
	public static final int COLOR_SATYNOWY_MROK = 80;
	public static final int COLOR_SATYNOWA_NOC = 81;
	public static final int COLOR_INOX_NERO = 82;
	public static final int COLOR_INOX_DARK = 83;
	public static final int COLOR_SREBRNE_WENGE = 84;
	public static final int COLOR_ZLOTE_WENGE = 85;
	public static final int COLOR_ZLOTY_ORZECH = 86;
	public static final int COLOR_CZARNY_ORZECH = 87;
	public static final int COLOR_LIMONKOWY_SORBET = 90;
	public static final int COLOR_KUSZACA_SLIWKA = 89;

	public static final int COLOR_CONCRETE_ALBETONE = 91;
	public static final int COLOR_CONCRETE_BUTTICEMENTI = 92;
	public static final int COLOR_CONCRETE_FUNDAMENTE = 93;
	public static final int COLOR_CONCRETE_LASTRYKO = 95;
	public static final int COLOR_CONCRETE_MOKRAROBOTA = 96;
	public static final int COLOR_CONCRETE_SZORSTKAPRZYJAZN = 97;
	public static final int COLOR_CONCRETE_CZARNYCHARAKTER = 98;

	/**
	 * Ids from 1001 to 2000 print with a leading zero, so 1032 becomes "032".
	 */
	public static final int COLOR_MIETOWY = 1032;
	public static final int COLOR_RUBINOWY = 1033;
	public static final int COLOR_SLONECZNY = 1034;
	public static final int COLOR_LAWENDOWY = 1035;
	public static final int COLOR_LIMONKOWY = 1036;
	public static final int COLOR_MAHONIOWY = 1050;
	public static final int COLOR_DEBOWY = 1051;
	public static final int COLOR_TYTANOWY = 1052;

	public static final int COLOR_ECRU = 10;
	
	/**
	 * SparseArray keeps and iterates its keys in ascending numeric order, so this array gives a
	 * separate ordering that does not follow the ids (1000 first, 10 near the end). It holds all
	 * 65 constants, and each of them has an entry in COLORS.
	 */
	public static final Integer[] COLORS_SEQUENCE = new Integer[] {
			COLOR_NO_COLOR, 
			COLOR_BIALY, 
			COLOR_BIALY_ANTIBACTERIAL, 
			COLOR_KREMOWY,
			COLOR_SREBRNY_MAT, 
			COLOR_ZLOTY_MAT, 
			COLOR_BRAZ_MAT, 
			COLOR_ANTRACYT,
			COLOR_CZARNY_MAT, 
			COLOR_CZERWONY, 
			COLOR_CZERWONY_ANTIBACTERIAL, 
			COLOR_POMARANCZ,
			COLOR_ZIELONY,
			COLOR_ZIELONY_ANTIBACTERIAL, 
			COLOR_MIEDZ_RUSTYK, 
			COLOR_INOX,
			COLOR_CHROM, 
			COLOR_ZLOTO, 
			COLOR_CIEMNA_STAL, 
			COLOR_BIALA_PERLA, 
			COLOR_CZARNA_PERLA, 
			COLOR_SREBRNA_PERLA, 
			COLOR_LIMONKOWY_SORBET, 
			COLOR_KUSZACA_SLIWKA,
			COLOR_SREBRNA_MGLA, 
			COLOR_BURZOWA_CHMURA, 
			COLOR_KSIEZYCOWA_LAWA, 
			COLOR_ZASTYGLA_LAWA, 
			COLOR_WULKANICZNA_LAWA, 
			COLOR_SATYNOWY_BLASK, 
			COLOR_SATYNOWY_MROK, 
			COLOR_SATYNOWA_NOC, 
			COLOR_INOX_KLASYCZNY, 
			COLOR_INOX_YIN, 
			COLOR_INOX_YANG, 
			COLOR_INOX_NERO, 
			COLOR_INOX_DARK, 
			COLOR_SREBRNE_WENGE, 
			COLOR_ZLOTE_WENGE, 
			COLOR_ZLOTY_ORZECH, 
			COLOR_CZARNY_ORZECH, 
			COLOR_CONCRETE_ALBETONE, 
			COLOR_CONCRETE_BUTTICEMENTI, 
			COLOR_CONCRETE_FUNDAMENTE, 
			COLOR_CONCRETE_LASTRYKO, 
			COLOR_CONCRETE_MOKRAROBOTA, 
			COLOR_CONCRETE_SZORSTKAPRZYJAZN, 
			COLOR_CONCRETE_CZARNYCHARAKTER, 
			COLOR_BEZOWY,
			COLOR_STAL_INOX, 
			COLOR_GRAFIT_MAT, 
			COLOR_SATYNOWY, 
			COLOR_CZEKOLADOWY, 
			COLOR_MIETOWY, 
			COLOR_RUBINOWY, 
			COLOR_SLONECZNY, 
			COLOR_LAWENDOWY, 
			COLOR_LIMONKOWY, 
			COLOR_MAHONIOWY, 
			COLOR_DEBOWY, 
			COLOR_TYTANOWY,
			COLOR_ECRU, 
			COLOR_GRAFIT_METAL, 
			COLOR_ALUMINIUM_METAL, 
			COLOR_PLATYNA_METAL };
	
	/**
	 * One colour record: a numeric id, a display name, a primary hex string and, for two-tone
	 * entries, a secondary hex plus the id of a related plain colour.
	 */
	public static class Color {

		private int id;
		private String name;
		private String primaryColorHex;
		/**
		 * Null for single-colour entries; hasSecondaryColor and getSecondaryColor both branch on
		 * this.
		 */
		private String secondaryColorHex;
		/**
		 * Key of another entry in COLORS; it is a boxed Integer so that null can mean "none".
		 */
		private Integer complementaryColorId;
		
		/**
		 * Single-colour form: secondary hex and complementary id are both left null.
		 */
		public Color(int colorId, String colorName, String colorHex) {
			this.id = colorId;
			this.name = colorName;
			this.primaryColorHex = colorHex;
			this.secondaryColorHex = null;
			this.complementaryColorId = null;
		}
		
		public Color(int colorId, String colorName, String colorPrimHex, String colorSecHex, Integer complColorId) {
			this.id = colorId;
			this.name = colorName;
			this.primaryColorHex = colorPrimHex;
			this.secondaryColorHex = colorSecHex;
			this.complementaryColorId = complColorId;
		}
		
		/**
		 * Copies every field one by one; because Strings and Integers are immutable, later setter
		 * calls on either object do not affect the other.
		 */
		public Color(Color source) {
			this.id = source.id;
			this.name = source.name;
			this.primaryColorHex = source.primaryColorHex;
			this.secondaryColorHex = source.secondaryColorHex;
			this.complementaryColorId = source.complementaryColorId;
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getColorHex() {
			return primaryColorHex;
		}
		public String getSecondaryColorHex() {
			return secondaryColorHex;
		}
		public String getStringifiedId() {
			// Worked cases: 47 stays "47", 1032 becomes "032", and 2022 becomes "AB22".
			String stringifiedId = String.valueOf(this.id);
			
			// ids above 2000 are antibacterial variants, ids above 1000 get a leading zero
			if(this.id > 2000) {
				stringifiedId = "AB" + String.valueOf(this.id - 2000);
			} else if(this.id > 1000) {
				stringifiedId = "0" + String.valueOf(this.id - 1000);
			}
			
			return stringifiedId;
		}
		
		public Integer getComplementaryColorId() {
			return complementaryColorId;
		}
		
		public Integer getColor() {
			// parseColor turns a "#rrggbb" string into a packed ARGB int with full alpha; for
			// example "#ffffff" gives 0xFFFFFFFF.
			return android.graphics.Color.parseColor(primaryColorHex);
		}
		
		/**
		 * @return Color object referenced through complementaryColorId
		 */
		public Color getComplementaryColor() {
			if(complementaryColorId != null) {
				// Goes through the registry lookup, so the result is a fresh copy, and it is null
				// when the id has no entry.
				return ProductColors.getColor(complementaryColorId);
			}
			
			return null;
		}
		
		public Integer getSecondaryColor() {
			// Single-colour entries return TRANSPARENT (0) instead of null, so callers always get
			// an int they can use.
			return secondaryColorHex==null?android.graphics.Color.TRANSPARENT:android.graphics.Color.parseColor(secondaryColorHex);
		}
		
		public boolean hasSecondaryColor() {
			return secondaryColorHex!=null;
		}
		public void setColorHex(String colorHex) {
			this.primaryColorHex = colorHex;
		}
		public int getId() {
			return id;
		}
		/**
		 * Changes only this object's field; the key under which a registered record sits in COLORS
		 * stays the same.
		 */
		public void setId(int id) {
			this.id = id;
		}
	}
	
	/**
	 * Public, mutable and shared by the whole process; COLORS.get hands out the stored instance
	 * itself, while ProductColors.getColor hands out a copy.
	 */
	public static final SparseArray<Color> COLORS = new SparseArray<ProductColors.Color>();
	
	static {
		// The key and the Color id are written separately and must match. SparseArray.append is
		// fast only for keys larger than all current ones and otherwise falls back to put, so
		// these out-of-order appends (11, then 2011, then 22) still produce a correctly sorted
		// map.
		COLORS.append(COLOR_NO_COLOR, new Color(ProductColors.COLOR_NO_COLOR, "", ""));
		COLORS.append(COLOR_BIALY, new Color(ProductColors.COLOR_BIALY, "Biały", "#ffffff"));
		COLORS.append(COLOR_BIALY_ANTIBACTERIAL, new Color(
				ProductColors.COLOR_BIALY_ANTIBACTERIAL, "Biały antybakteryjny", "#ffffff"));
		COLORS.append(COLOR_CZERWONY, new Color(ProductColors.COLOR_CZERWONY,
				"Czerwony", "#cb1a34"));
		COLORS.append(COLOR_CZERWONY_ANTIBACTERIAL, new Color(
				ProductColors.COLOR_CZERWONY_ANTIBACTERIAL,
				"Czerwony antybakteryjny", "#cb1a34"));
		COLORS.append(COLOR_POMARANCZ, new Color(
				ProductColors.COLOR_POMARANCZ, "Pomarańczowy", "#ef7c00"));
		COLORS.append(COLOR_ZIELONY, new Color(ProductColors.COLOR_ZIELONY,
				"Zielony", "#39826a"));
		COLORS.append(COLOR_ZIELONY_ANTIBACTERIAL, new Color(
				ProductColors.COLOR_ZIELONY_ANTIBACTERIAL,
				"Zielony antybakteryjny", "#39826a"));
		COLORS.append(COLOR_MIEDZ_RUSTYK, new Color(
				ProductColors.COLOR_MIEDZ_RUSTYK, "Miedź rustykalna",
				"#b48d7d"));
		
		COLORS.append(COLOR_KREMOWY, new Color(ProductColors.COLOR_KREMOWY, "Kremowy", "#ebe7db"));
		COLORS.append(COLOR_SREBRNY_MAT, new Color(ProductColors.COLOR_SREBRNY_MAT, "Srebrny mat", "#a4a2aa"));
		COLORS.append(COLOR_ZLOTY_MAT, new Color(ProductColors.COLOR_ZLOTY_MAT, "Złoty mat", "#9e968d"));
		COLORS.append(COLOR_BRAZ_MAT, new Color(ProductColors.COLOR_BRAZ_MAT, "Brąz mat", "#492c1c"));
		COLORS.append(COLOR_ANTRACYT, new Color(ProductColors.COLOR_ANTRACYT, "Antracyt", "#262223"));
		COLORS.append(COLOR_CZARNY_MAT, new Color(ProductColors.COLOR_CZARNY_MAT, "Czarny mat", "#000000"));
		
		COLORS.append(COLOR_INOX, new Color(ProductColors.COLOR_INOX, "Inox", "#c3bdbc"));
		COLORS.append(COLOR_CHROM, new Color(ProductColors.COLOR_CHROM, "Chrom", "#98969f"));
		COLORS.append(COLOR_ZLOTO, new Color(ProductColors.COLOR_ZLOTO, "Złoto", "#eedeae"));
		COLORS.append(COLOR_CIEMNA_STAL, new Color(ProductColors.COLOR_CIEMNA_STAL, "Ciemna stal", "#8e888f"));
		
		// Two-tone entries: for example, "Kusząca śliwka" has secondary hex #a4a2aa, the same hex
		// as COLOR_SREBRNY_MAT (43), which is its complementary id.
		COLORS.append(COLOR_BIALA_PERLA, new Color(ProductColors.COLOR_BIALA_PERLA, "Biała perła",
				"#ffffff", "#ffffff", COLOR_BIALY));
		COLORS.append(COLOR_LIMONKOWY_SORBET, new Color(ProductColors.COLOR_LIMONKOWY_SORBET, "Limonkowy sorbet",
				"#d2d603", "#ffffff", COLOR_BIALY));
		COLORS.append(COLOR_KUSZACA_SLIWKA, new Color(ProductColors.COLOR_KUSZACA_SLIWKA, "Kusząca śliwka",
				"#682a37", "#a4a2aa", COLOR_SREBRNY_MAT));
		COLORS.append(ProductColors.COLOR_SREBRNA_MGLA, new Color(
				ProductColors.COLOR_SREBRNA_MGLA, "Srebrna mgła", "#edece7",
				"#a4a2aa", ProductColors.COLOR_SREBRNY_MAT));

		COLORS.append(ProductColors.COLOR_BURZOWA_CHMURA, new Color(
				ProductColors.COLOR_BURZOWA_CHMURA, "Burzowa chmura",
				"#edece7", "#262223", ProductColors.COLOR_ANTRACYT));
		COLORS.append(ProductColors.COLOR_KSIEZYCOWA_LAWA, new Color(
				ProductColors.COLOR_KSIEZYCOWA_LAWA, "Księżycowa lawa",
				"#141414", "#a4a2aa", ProductColors.COLOR_SREBRNY_MAT));
		COLORS.append(ProductColors.COLOR_ZASTYGLA_LAWA, new Color(
				ProductColors.COLOR_ZASTYGLA_LAWA, "Zastygła lawa", "#141414",
				"#262223", ProductColors.COLOR_ANTRACYT));
		COLORS.append(ProductColors.COLOR_SATYNOWY_BLASK, new Color(
				ProductColors.COLOR_SATYNOWY_BLASK, "Satynowy blask",
				"#c5c5c5", "#a4a2aa", ProductColors.COLOR_SREBRNY_MAT));
		COLORS.append(ProductColors.COLOR_SATYNOWY_MROK, new Color(
				ProductColors.COLOR_SATYNOWY_MROK, "Satynowy mrok", "#c5c5c5",
				"#262223", ProductColors.COLOR_ANTRACYT));
		COLORS.append(ProductColors.COLOR_INOX_KLASYCZNY, new Color(
				ProductColors.COLOR_INOX_KLASYCZNY, "Inox klasyczny",
				"#dadada", "#a4a2aa", ProductColors.COLOR_SREBRNY_MAT));
		COLORS.append(ProductColors.COLOR_INOX_YIN, new Color(
				ProductColors.COLOR_INOX_YIN, "Inox Yin", "#8d8d8d",
				"#a4a2aa", ProductColors.COLOR_SREBRNY_MAT));
		COLORS.append(ProductColors.COLOR_INOX_YANG, new Color(
				ProductColors.COLOR_INOX_YANG, "Inox Yang", "#dadada",
				"#262223", ProductColors.COLOR_ANTRACYT));
		COLORS.append(ProductColors.COLOR_SREBRNE_WENGE, new Color(
				ProductColors.COLOR_SREBRNE_WENGE, "Srebrne wenge", "#3b2621",
				"#a4a2aa", ProductColors.COLOR_SREBRNY_MAT));
		COLORS.append(ProductColors.COLOR_ZLOTE_WENGE, new Color(
				ProductColors.COLOR_ZLOTE_WENGE, "Złote wenge", "#3b2621",
				"#9e968d", ProductColors.COLOR_ZLOTY_MAT));
		COLORS.append(ProductColors.COLOR_ZLOTY_ORZECH, new Color(
				ProductColors.COLOR_ZLOTY_ORZECH, "Złoty orzech", "#8e4a1b",
				"#9e968d", ProductColors.COLOR_ZLOTY_MAT));
		
		// These hex strings are upper case; parseColor accepts either case, so they parse the same
		// as the lower-case ones above.
		COLORS.append(COLOR_CZARNA_PERLA, new Color(ProductColors.COLOR_CZARNA_PERLA, 
				"Czarna perła", "#E3E3E2", "#2A2929", ProductColors.COLOR_ANTRACYT));
		COLORS.append(COLOR_SREBRNA_PERLA, new Color(ProductColors.COLOR_SREBRNA_PERLA, 
				"Srebrna perła", "#E9E9E9", "#949392", ProductColors.COLOR_SREBRNY_MAT));
		COLORS.append(COLOR_WULKANICZNA_LAWA, new Color(ProductColors.COLOR_WULKANICZNA_LAWA, 
				"Wulkaniczna lawa", "#181817", "#5D5C5B", ProductColors.COLOR_ANTRACYT));
		
		COLORS.append(COLOR_SATYNOWA_NOC, new Color(ProductColors.COLOR_SATYNOWA_NOC, 
				"Satynowa noc", "#D0C6BE", "#4B4B4B", ProductColors.COLOR_ANTRACYT));
		COLORS.append(COLOR_INOX_NERO, new Color(ProductColors.COLOR_INOX_NERO, 
				"Inox nero", "#E2E2E2", "#4B4B4B", ProductColors.COLOR_ANTRACYT));
		COLORS.append(COLOR_INOX_DARK, new Color(ProductColors.COLOR_INOX_DARK, 
				"Inox dark", "#434141", "#4B4B4B", ProductColors.COLOR_ANTRACYT));
		COLORS.append(ProductColors.COLOR_CZARNY_ORZECH, new Color(
				ProductColors.COLOR_CZARNY_ORZECH, "Czarny orzech", "#8e4a1b",
				"#4B4B4B", ProductColors.COLOR_ANTRACYT));

		//
		// Concrete
		//
		COLORS.append(ProductColors.COLOR_CONCRETE_ALBETONE, new Color(
				ProductColors.COLOR_CONCRETE_ALBETONE, "Al betone",
				"#c9bfb6", "#ffffff", ProductColors.COLOR_BIALY));
		COLORS.append(ProductColors.COLOR_CONCRETE_BUTTICEMENTI, new Color(
				ProductColors.COLOR_CONCRETE_BUTTICEMENTI, "Butti cementi",
				"#c9bfb6", "#a4a2aa", ProductColors.COLOR_SREBRNY_MAT));
		COLORS.append(ProductColors.COLOR_CONCRETE_FUNDAMENTE, new Color(
				ProductColors.COLOR_CONCRETE_FUNDAMENTE, "Funda mente",
				"#c9bfb6", "#262223", ProductColors.COLOR_ANTRACYT));
		COLORS.append(ProductColors.COLOR_CONCRETE_LASTRYKO, new Color(
				ProductColors.COLOR_CONCRETE_LASTRYKO, "La stryko", "#7c736e",
				"#ffffff", ProductColors.COLOR_BIALY));
		COLORS.append(ProductColors.COLOR_CONCRETE_MOKRAROBOTA, new Color(
				ProductColors.COLOR_CONCRETE_MOKRAROBOTA, "Mokra robota",
				"#7c736e", "#a4a2aa", ProductColors.COLOR_SREBRNY_MAT));
		COLORS.append(ProductColors.COLOR_CONCRETE_SZORSTKAPRZYJAZN, new Color(
				ProductColors.COLOR_CONCRETE_SZORSTKAPRZYJAZN, "Szorstka przyjaźń",
				"#7c736e", "#262223", ProductColors.COLOR_ANTRACYT));
		COLORS.append(ProductColors.COLOR_CONCRETE_CZARNYCHARAKTER, new Color(
				ProductColors.COLOR_CONCRETE_CZARNYCHARAKTER, "Czarny charakter",
				"#8F857C", "#222222", ProductColors.COLOR_ANTRACYT));
		
		// From here on, entries use the three-argument constructor, so they have no secondary
		// colour and no complementary id.
		COLORS.append(ProductColors.COLOR_BEZOWY, new Color(
				ProductColors.COLOR_BEZOWY, "Beżowy", "#d1c097"));
		COLORS.append(ProductColors.COLOR_STAL_INOX, new Color(
				ProductColors.COLOR_STAL_INOX, "Stal inox", "#c2becc"));
		COLORS.append(ProductColors.COLOR_GRAFIT_MAT, new Color(
				ProductColors.COLOR_GRAFIT_MAT, "Grafit mat", "#363837"));
		COLORS.append(ProductColors.COLOR_SATYNOWY, new Color(
				ProductColors.COLOR_SATYNOWY, "Satynowy", "#a9a5a2"));
		COLORS.append(ProductColors.COLOR_CZEKOLADOWY, new Color(
				ProductColors.COLOR_CZEKOLADOWY, "Czekoladowy", "#36231e"));
		COLORS.append(ProductColors.COLOR_MIETOWY, new Color(
				ProductColors.COLOR_MIETOWY, "Miętowy", "#3e9352"));
		COLORS.append(ProductColors.COLOR_RUBINOWY, new Color(
				ProductColors.COLOR_RUBINOWY, "Rubinowy", "#a63338"));
		COLORS.append(ProductColors.COLOR_SLONECZNY, new Color(
				ProductColors.COLOR_SLONECZNY, "Słoneczny", "#e4a700"));
		COLORS.append(ProductColors.COLOR_LAWENDOWY, new Color(
				ProductColors.COLOR_LAWENDOWY, "Lawendowy", "#6d719e"));
		COLORS.append(ProductColors.COLOR_LIMONKOWY, new Color(
				ProductColors.COLOR_LIMONKOWY, "Limonkowy", "#c2c735"));
		COLORS.append(ProductColors.COLOR_MAHONIOWY, new Color(
				ProductColors.COLOR_MAHONIOWY, "Mahoniowy", "#48362c"));
		COLORS.append(ProductColors.COLOR_DEBOWY, new Color(
				ProductColors.COLOR_DEBOWY, "Dębowy", "#6b4d45"));
		COLORS.append(ProductColors.COLOR_TYTANOWY, new Color(
				ProductColors.COLOR_TYTANOWY, "Tytanowy", "#c8c8c8"));
		
		COLORS.append(COLOR_ECRU, new Color(COLOR_ECRU, "Ecru", "#E2E1D9"));
		COLORS.append(COLOR_GRAFIT_METAL, new Color(COLOR_GRAFIT_METAL, "Grafitowy metalizowany", "#757A74"));
		COLORS.append(COLOR_ALUMINIUM_METAL, new Color(COLOR_ALUMINIUM_METAL, "Aluminiowy metalizowany", "#A3A8A8"));
		COLORS.append(COLOR_PLATYNA_METAL, new Color(COLOR_PLATYNA_METAL, "Platynowy metalizowany", "#B6B29C"));
	}
	
	public static Color getColor(int colorId) {
		// The two-argument get returns the given default, here null, when the key is missing; for
		// example, getColor(999) returns null.
		Color originalColor = COLORS.get(colorId, null);
		
		// Returns a copy so that callers can rename or re-colour the result without changing the
		// shared registry entry.
		return (originalColor!=null) ? 
				new Color(originalColor) : null;
	}
}
