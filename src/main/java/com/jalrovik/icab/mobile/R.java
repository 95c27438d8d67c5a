package com.jalrovik.icab.mobile;

/** Android resource IDs — use {@code R.x.y}. */
public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int action_create_account = 2131558431;
        public static int action_enter = 2131558432;
        public static int action_next = 2131558434;
        public static int account_type_company = 2131558427;
        public static int account_type_individual = 2131558428;
        public static int account_type_intro = 2131558429;
        public static int action_book = 2131558430;
        public static int action_finish = 2131558433;
        public static int app_copyright = 2131558436;
        public static int app_name = 2131558437;
        public static int app_owner = 2131558438;
        public static int app_publisher = 2131558439;
        public static int app_publisher_url = 2131558440;
        public static int gender_female = 2131558471;
        public static int gender_male = 2131558472;
        public static int identity_company_name = 2131558473;
        public static int identity_full_name = 2131558474;
        public static int locations_arrival = 2131558477;
        public static int locations_departure = 2131558478;
        public static int locations_recent = 2131558479;
        public static int locations_title = 2131558480;
        public static int otp_intro = 2131558547;
        public static int phone_intro = 2131558548;
        public static int rental_pickup = 2131558551;
        public static int rental_pickup_desc = 2131558552;
        public static int rental_sedan = 2131558553;
        public static int rental_sedan_desc = 2131558554;
        public static int service_rental = 2131558557;
        public static int service_rental_subtitle = 2131558558;
        public static int service_taxi = 2131558559;
        public static int service_taxi_subtitle = 2131558560;
        public static int splash_start = 2131558561;
        public static int splash_welcome = 2131558562;
        public static int summary_current_position = 2131558567;
        public static int summary_distance = 2131558568;
        public static int summary_title = 2131558569;
        public static int taxi_airport = 2131558572;
        public static int taxi_airport_desc = 2131558573;
        public static int taxi_hourly = 2131558574;
        public static int taxi_hourly_desc = 2131558575;
        public static int taxi_per_ride = 2131558576;
        public static int taxi_per_ride_desc = 2131558577;
        public static int vehicle_choose = 2131558581;
        public static int vehicle_departure_date = 2131558582;
        public static int vehicle_promo_code = 2131558583;
        public static int vehicle_promo_placeholder = 2131558584;
        public static int vehicle_select_title = 2131558585;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_glyph_car = 2131165298;
        public static int ic_glyph_person = 2131165299;
        public static int ic_map_pin = 2131165300;
        public static int logo_jalrovik_dark = 2131165301;
        public static int logo_jalrovik_light = 2131165302;
    }

    public static final class color {
        private color() {}

        public static int icab_accent = 2131034176;
        public static int icab_blue_marine = 2131034177;
        public static int icab_blue_marine_dark = 2131034178;
        public static int icab_cyan = 2131034179;
        public static int icab_outline = 2131034180;
        public static int icab_pastel_violet = 2131034181;
        public static int icab_pink = 2131034182;
        public static int icab_status_pending = 2131034183;
        public static int icab_status_rejected = 2131034184;
        public static int icab_status_validated = 2131034185;
        public static int icab_surface = 2131034186;
        public static int icab_surface_alt = 2131034187;
        public static int icab_text_muted = 2131034188;
        public static int icab_text_primary = 2131034189;
        public static int icab_text_secondary = 2131034190;
        public static int icab_violet = 2131034191;
    }

    public static final class style {
        private style() {}

        public static int Theme_IcabMobile = 2131624207;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131755008;
    }
}
