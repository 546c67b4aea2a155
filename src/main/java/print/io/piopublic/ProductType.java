/*
 * Maps each product kind the SDK can sell to a numeric product id, and looks up the kind for a
 * given id.
 */
package print.io.piopublic;

/**
 * Products the SDK can sell. Each type has one product id, the same in the live and the staging
 * catalog.
 */
public enum ProductType {
    /**
     * Ids run from 1 to 86 in the order the constants are listed. getProductType depends on each
     * id appearing only once, so a new type needs an id that is not yet used.
     */
    ACCESSORY_POUCHES(1),
    ACRYLIC_BLOCKS(2),
    ACRYLIC_PRINTS(3),
    ADJUSTABLE_STRAP_TOTE(4),
    APRONS(5),
    ART_POSTERS(6),
    BANDANA(7),
    BATH_TOWELS(8),
    BEACH_TOWELS(9),
    BEER_MUGS(10),
    BODY_PILLOWS(11),
    CANVAS_MINIS(12),
    CANVAS_POSTERS(13),
    CANVAS_WRAPS(14),
    CLOTH_NAPKINS(15),
    COASTERS(16),
    CURTAIN_SHEERS(17),
    DOG_BEDS(18),
    DOPP_KITS(19),
    DUVET_COVERS(20),
    EVERYTHING_BAGS(21),
    FABRIC_BY_THE_YARD(22),
    FLAT_CARDS(23),
    FLEECE_BLANKETS(24),
    FLIP_FLOPS(25),
    FLOORMATS(26),
    FOLDED_CARDS(27),
    FRAMED_CANVAS(28),
    FRAMED_LEATHER_GALLERY_WRAPS(29),
    FRAMED_PRINTS(30),
    GICLEE_ART_PRINTS(31),
    GLASS_CUTTING_BOARDS(32),
    HAND_TOWELS(33),
    HOODIES(34),
    INFANT_CLOTHING(35),
    JERSEY_BLANKETS(36),
    LAPTOP_COVERS(37),
    LAYFLAT_PHOTOBOOKS(38),
    LEATHER_GALLERY_WRAPS(39),
    LEGGINGS(40),
    MAGNETGRAM(41),
    MEMENTOS(42),
    METAL_MAGNETS(43),
    METAL_PRINTS(44),
    MINIBOOKS(45),
    MOUSEPADS(46),
    MUGS(47),
    OTTOMANS(48),
    OUTDOOR_CANVAS_WRAPS(49),
    PET_BANDANAS(50),
    PET_BOWLS(51),
    PHONE_CASES(52),
    PILLOW_SHAMS(53),
    PLAYING_CARDS(54),
    POSTERS(55),
    PREMIUM_COASTERS(56),
    PRINTS(57),
    PROFESSIONAL_PRINTS(58),
    PUZZLES(59),
    RUGS(60),
    SCARVES(61),
    SHOWER_CURTAINS(62),
    STONE_COASTERS(63),
    SWEATSHIRTS(64),
    TABLECLOTHS(65),
    TABLETOP_CANVASES(66),
    TABLET_CASES(67),
    TANK_TOPS(68),
    TAPESTRIES(69),
    TEA_TOWELS(70),
    THICK_PRINTS(71),
    THROW_PILLOWS(72),
    TINYBOOKS(73),
    TODDLER_CLOTHING(74),
    TOTE_BAGS(75),
    TUFTED_CHAIR_CUSHIONS(76),
    T_SHIRTS(77),
    VELVETEEN_BLANKETS(78),
    WALL_CALENDARS(79),
    WALL_CLINGS(80),
    WASH_CLOTHS(81),
    WATER_BOTTLES(82),
    WOVEN_BLANKETS(83),
    WOVEN_PLACEMATS(84),
    YOGA_MATS(85),
    YOUTH_APPAREL(86);

    private final int id;

    private ProductType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @return the type with the given product id, or null when there is none.
     */
    public static ProductType getProductType(int productId, boolean liveApplication) {
        // Scans every constant in order. Because no id repeats, the first match is the only one.
        // For example, 47 gives MUGS, while 0 or 87 matches nothing and gives null.
        for (ProductType type : values()) {
            if (type.id == productId) {
                return type;
            }
        }
        return null;
    }
}
