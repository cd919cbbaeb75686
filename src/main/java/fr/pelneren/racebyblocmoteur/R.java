package fr.pelneren.racebyblocmoteur;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0502f8;
        public static int purple_500 = 0x7f0502f9;
        public static int purple_700 = 0x7f0502fa;
        public static int teal_200 = 0x7f050307;
        public static int teal_700 = 0x7f050308;
        public static int white = 0x7f05030d;

        private color() {
        }
    }

    public static final class drawable {
        public static int auto = 0x7f070078;
        public static int auto1 = 0x7f070079;
        public static int auto2 = 0x7f07007a;
        public static int bitum = 0x7f07007d;
        public static int ciel = 0x7f070086;
        public static int crash2 = 0x7f070087;
        public static int damiers = 0x7f070088;
        public static int f1 = 0x7f07008e;
        public static int f2 = 0x7f07008f;
        public static int f3 = 0x7f070090;
        public static int f4 = 0x7f070091;
        public static int f5 = 0x7f070092;
        public static int fv = 0x7f070093;
        public static int herbe = 0x7f070094;
        public static int ic_launcher_background = 0x7f07009f;
        public static int ic_launcher_foreground = 0x7f0700a0;
        public static int logo = 0x7f0700aa;
        public static int outils = 0x7f0700f3;
        public static int rivale1 = 0x7f0700f4;
        public static int rivale2 = 0x7f0700f5;
        public static int rivale3 = 0x7f0700f6;
        public static int sanglier = 0x7f0700f7;
        public static int tribunedroite = 0x7f0700fb;
        public static int tribunegauche = 0x7f0700fc;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int engine = 0x7f0f0014;
        public static int track_01_lancement_en_coeur = 0x7f0f0000;
        public static int track_02_la_vidange = 0x7f0f0001;
        public static int track_03_reglage_de_la_geometrie = 0x7f0f0002;
        public static int track_04_changement_de_freins = 0x7f0f0003;
        public static int track_05_changement_de_distribution = 0x7f0f0004;
        public static int track_06_diagnostic_moteur = 0x7f0f0005;
        public static int track_07_reprog__bloc_moteur = 0x7f0f0006;
        public static int track_08_changement_de_joint_de_culasse = 0x7f0f0007;
        public static int track_09_remplacement_d_embrayage = 0x7f0f0008;
        public static int track_10_revision_des_suspensions = 0x7f0f0009;
        public static int track_11_changement_d_echappement = 0x7f0f000a;
        public static int track_12_revision_complete = 0x7f0f000b;
        public static int track_13_changement_de_batterie = 0x7f0f000c;
        public static int track_14_changement_de_courroie_d_accessoires = 0x7f0f000d;
        public static int track_15_vidange_complete = 0x7f0f000e;
        public static int track_16_controle_du_systeme_de_freinage = 0x7f0f000f;
        public static int track_17_changement_des_amortisseurs = 0x7f0f0010;
        public static int track_18_changement_de_pneus = 0x7f0f0011;
        public static int track_19_changement_des_plaquettes_de_frein = 0x7f0f0012;
        public static int track_20_controle_du_liquide_de_refroidissement = 0x7f0f0013;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_RaceByPelneRen = 0x7f110279;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;

        private xml() {
        }
    }
}
