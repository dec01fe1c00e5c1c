package com.google.android.material;

public final class R {

    public static final class attr {
        public static int a = 2130968624;
        public static int b = 2130968650;
        public static int c = 2130968676;
        public static int d = 2130968714;
        public static int e = 2130968716;
        public static int f = 2130968817;
        public static int g = 2130968847;
        public static int h = 2130968851;
        public static int i = 2130968888;
        public static int j = 2130968889;
        public static int k = 2130968891;
        public static int l = 2130968892;
        public static int m = 2130968893;
        public static int n = 2130968896;
        public static int o = 2130968897;
        public static int p = 2130968907;
        public static int q = 2130968909;
        public static int r = 2130968916;
        public static int s = 2130968923;
        public static int t = 2130968930;
        public static int u = 2130968932;
        public static int v = 2130969061;
        public static int w = 2130969065;
        public static int x = 2130969067;
        public static int y = 2130969068;
        public static int z = 2130969069;
        public static int A = 2130969072;
        public static int B = 2130969223;
        public static int C = 2130969251;
        public static int D = 2130969253;
        public static int E = 2130969254;
        public static int F = 2130969377;
        public static int G = 2130969403;
        public static int H = 2130969408;
        public static int I = 2130969409;
        public static int J = 2130969412;
        public static int K = 2130969422;
        public static int L = 2130969423;
        public static int M = 2130969430;
        public static int N = 2130969444;
        public static int O = 2130969445;
        public static int P = 2130969446;
        public static int Q = 2130969497;
        public static int R = 2130969498;
        public static int S = 2130969501;
        public static int T = 2130969502;
        public static int U = 2130969504;
        public static int V = 2130969506;
        public static int W = 2130969507;
        public static int X = 2130969508;
        public static int Y = 2130969512;
        public static int Z = 2130969513;
        public static int a0 = 2130969514;
        public static int b0 = 2130969516;
        public static int c0 = 2130969519;
        public static int d0 = 2130969530;
        public static int e0 = 2130969548;
        public static int f0 = 2130969631;
        public static int g0 = 2130969721;
        public static int h0 = 2130969733;
        public static int i0 = 2130969734;
        public static int j0 = 2130969735;
        public static int k0 = 2130969764;
        public static int l0 = 2130969765;
        public static int m0 = 2130969766;
        public static int n0 = 2130969767;
        public static int o0 = 2130969768;
        public static int p0 = 2130969769;
        public static int q0 = 2130969770;
        public static int r0 = 2130969771;
        public static int s0 = 2130969866;
        public static int t0 = 2130969896;
        public static int u0 = 2130969907;
        public static int v0 = 2130969955;
        public static int w0 = 2130969959;
        public static int x0 = 2130969985;
    }
    public static final class animator {
        public static int a = 2130837531;
        public static int b = 2130837532;
        public static int c = 2130837533;
        public static int d = 2130837534;
        public static int e = 2130837536;
        public static int f = 2130837537;
        public static int g = 2130837538;
        public static int h = 2130837539;
    }
    public static final class anim {
        public static int a = 2130771998;
        public static int b = 2130771999;
        public static int c = 2130772000;
        public static int d = 2130772001;
    }
    public static final class bool {
    }
    public static final class color {
        public static int a = 2131099766;
        public static int b = 2131100338;
        public static int c = 2131100339;
        public static int d = 2131100340;
        public static int e = 2131100341;
        public static int f = 2131100342;
        public static int g = 2131100343;
        public static int h = 2131100344;
        public static int i = 2131100345;
        public static int j = 2131100346;
        public static int k = 2131100347;
        public static int l = 2131100348;
        public static int m = 2131100349;
        public static int n = 2131100350;
        public static int o = 2131100351;
        public static int p = 2131100352;
        public static int q = 2131100353;
        public static int r = 2131100354;
        public static int s = 2131100355;
        public static int t = 2131100356;
        public static int u = 2131100357;
        public static int v = 2131100358;
        public static int w = 2131100359;
        public static int x = 2131100360;
        public static int y = 2131100363;
        public static int z = 2131100364;
        public static int A = 2131100367;
        public static int B = 2131100368;
        public static int C = 2131100369;
        public static int D = 2131100370;
        public static int E = 2131100371;
        public static int F = 2131100372;
        public static int G = 2131100373;
        public static int H = 2131100374;
        public static int I = 2131100375;
        public static int J = 2131100376;
        public static int K = 2131100377;
        public static int L = 2131100378;
        public static int M = 2131100379;
        public static int N = 2131100380;
        public static int O = 2131100381;
        public static int P = 2131100382;
        public static int Q = 2131100383;
        public static int R = 2131100397;
        public static int S = 2131100439;
        public static int T = 2131100466;
        public static int U = 2131100467;
        public static int V = 2131100470;
    }
    public static final class dimen {
        public static int a = 2131165316;
        public static int b = 2131165326;
        public static int c = 2131165331;
        public static int d = 2131165335;
        public static int e = 2131165336;
        public static int f = 2131165341;
        public static int g = 2131165347;
        public static int h = 2131165356;
        public static int i = 2131165357;
        public static int j = 2131165363;
        public static int k = 2131165430;
        public static int l = 2131165431;
        public static int m = 2131165434;
        public static int n = 2131165435;
        public static int o = 2131165436;
        public static int p = 2131165439;
        public static int q = 2131165443;
        public static int r = 2131165445;
        public static int s = 2131165460;
        public static int t = 2131165495;
        public static int u = 2131165497;
        public static int v = 2131165499;
        public static int w = 2131165500;
        public static int x = 2131165591;
        public static int y = 2131165705;
        public static int z = 2131165734;
        public static int A = 2131165735;
        public static int B = 2131165741;
        public static int C = 2131165754;
        public static int D = 2131165755;
        public static int E = 2131165756;
        public static int F = 2131165757;
        public static int G = 2131165758;
        public static int H = 2131165759;
        public static int I = 2131165809;
        public static int J = 2131165810;
        public static int K = 2131165811;
        public static int L = 2131165817;
        public static int M = 2131165825;
        public static int N = 2131165826;
        public static int O = 2131165827;
        public static int P = 2131165828;
        public static int Q = 2131165829;
        public static int R = 2131165830;
        public static int S = 2131165831;
        public static int T = 2131165832;
        public static int U = 2131165833;
        public static int V = 2131165834;
        public static int W = 2131165838;
        public static int X = 2131165839;
        public static int Y = 2131165865;
        public static int Z = 2131165866;
        public static int a0 = 2131165868;
        public static int b0 = 2131165870;
        public static int c0 = 2131165871;
        public static int d0 = 2131165874;
        public static int e0 = 2131165906;
        public static int f0 = 2131165907;
        public static int g0 = 2131165909;
        public static int h0 = 2131165913;
        public static int i0 = 2131165914;
        public static int j0 = 2131165915;
        public static int k0 = 2131165926;
        public static int l0 = 2131165927;
        public static int m0 = 2131165928;
        public static int n0 = 2131165929;
        public static int o0 = 2131165930;
        public static int p0 = 2131165931;
        public static int q0 = 2131165953;
        public static int r0 = 2131165955;
        public static int s0 = 2131165984;
        public static int t0 = 2131165986;
        public static int u0 = 2131165997;
        public static int v0 = 2131166004;
        public static int w0 = 2131166009;
        public static int x0 = 2131166015;
        public static int y0 = 2131166018;
        public static int z0 = 2131166031;
        public static int A0 = 2131166037;
        public static int B0 = 2131166044;
        public static int C0 = 2131166045;
        public static int D0 = 2131166046;
        public static int E0 = 2131166047;
        public static int F0 = 2131166052;
        public static int G0 = 2131166057;
    }
    public static final class drawable {
        public static int a = 2131230930;
        public static int b = 2131231019;
        public static int c = 2131231218;
        public static int d = 2131231229;
        public static int e = 2131231245;
        public static int f = 2131231247;
        public static int g = 2131231361;
        public static int h = 2131231362;
        public static int i = 2131231363;
        public static int j = 2131231372;
        public static int k = 2131231373;
        public static int l = 2131231375;
        public static int m = 2131231381;
        public static int n = 2131231397;
    }
    public static final class id {
        public static int a = 2131361936;
        public static int b = 2131361963;
        public static int c = 2131361965;
        public static int d = 2131361975;
        public static int e = 2131361985;
        public static int f = 2131362002;
        public static int g = 2131362004;
        public static int h = 2131362005;
        public static int i = 2131362126;
        public static int j = 2131362136;
        public static int k = 2131362158;
        public static int l = 2131362208;
        public static int m = 2131362215;
        public static int n = 2131362216;
        public static int o = 2131362217;
        public static int p = 2131362218;
        public static int q = 2131362219;
        public static int r = 2131362220;
        public static int s = 2131362221;
        public static int t = 2131362222;
        public static int u = 2131362223;
        public static int v = 2131362224;
        public static int w = 2131362225;
        public static int x = 2131362226;
        public static int y = 2131362227;
        public static int z = 2131362229;
        public static int A = 2131362230;
        public static int B = 2131362231;
        public static int C = 2131362232;
        public static int D = 2131362241;
        public static int E = 2131362243;
        public static int F = 2131362244;
        public static int G = 2131362245;
        public static int H = 2131362246;
        public static int I = 2131362309;
        public static int J = 2131362310;
        public static int K = 2131362311;
        public static int L = 2131362312;
        public static int M = 2131362313;
        public static int N = 2131362314;
        public static int O = 2131362317;
        public static int P = 2131362318;
        public static int Q = 2131362319;
        public static int R = 2131362320;
        public static int S = 2131362321;
        public static int T = 2131362324;
        public static int U = 2131362326;
        public static int V = 2131362327;
        public static int W = 2131362328;
        public static int X = 2131362329;
        public static int Y = 2131362330;
        public static int Z = 2131362333;
        public static int a0 = 2131362334;
        public static int b0 = 2131362335;
        public static int c0 = 2131362336;
        public static int d0 = 2131362337;
        public static int e0 = 2131362338;
        public static int f0 = 2131362424;
        public static int g0 = 2131362459;
        public static int h0 = 2131362475;
        public static int i0 = 2131362476;
        public static int j0 = 2131362538;
        public static int k0 = 2131362539;
        public static int l0 = 2131362542;
        public static int m0 = 2131362543;
        public static int n0 = 2131362544;
        public static int o0 = 2131362545;
        public static int p0 = 2131362546;
        public static int q0 = 2131362547;
        public static int r0 = 2131362561;
        public static int s0 = 2131362608;
        public static int t0 = 2131362639;
    }
    public static final class integer {
        public static int a = 2131427330;
        public static int b = 2131427370;
        public static int c = 2131427387;
    }
    public static final class interpolator {
    }
    public static final class layout {
        public static int a = 2131558439;
        public static int b = 2131558440;
        public static int c = 2131558443;
        public static int d = 2131558444;
        public static int e = 2131558446;
        public static int f = 2131558448;
        public static int g = 2131558449;
        public static int h = 2131558451;
        public static int i = 2131558452;
        public static int j = 2131558453;
        public static int k = 2131558476;
        public static int l = 2131558482;
        public static int m = 2131558483;
        public static int n = 2131558484;
        public static int o = 2131558486;
        public static int p = 2131558487;
        public static int q = 2131558488;
        public static int r = 2131558489;
        public static int s = 2131558520;
        public static int t = 2131558521;
        public static int u = 2131558522;
        public static int v = 2131558524;
        public static int w = 2131558526;
        public static int x = 2131558529;
        public static int y = 2131558530;
        public static int z = 2131558533;
        public static int A = 2131558535;
        public static int B = 2131558536;
        public static int C = 2131558542;
        public static int D = 2131558543;
    }
    public static final class plurals {
        public static int a = 2131820546;
    }
    public static final class string {
        public static int a = 2131951658;
        public static int b = 2131951713;
        public static int c = 2131951714;
        public static int d = 2131951715;
        public static int e = 2131951716;
        public static int f = 2131951742;
        public static int g = 2131951815;
        public static int h = 2131951851;
        public static int i = 2131951856;
        public static int j = 2131951874;
        public static int k = 2131951875;
        public static int l = 2131951876;
        public static int m = 2131951877;
        public static int n = 2131951878;
        public static int o = 2131951884;
        public static int p = 2131951885;
        public static int q = 2131951886;
        public static int r = 2131951888;
        public static int s = 2131951889;
        public static int t = 2131951890;
        public static int u = 2131951893;
        public static int v = 2131951936;
        public static int w = 2131951945;
        public static int x = 2131951946;
        public static int y = 2131951947;
        public static int z = 2131951948;
        public static int A = 2131951949;
        public static int B = 2131951950;
        public static int C = 2131951953;
        public static int D = 2131951954;
        public static int E = 2131951955;
        public static int F = 2131951958;
        public static int G = 2131951960;
        public static int H = 2131951961;
        public static int I = 2131951962;
        public static int J = 2131951963;
        public static int K = 2131951964;
        public static int L = 2131951965;
        public static int M = 2131951966;
        public static int N = 2131951967;
        public static int O = 2131951968;
        public static int P = 2131951969;
        public static int Q = 2131951970;
        public static int R = 2131951971;
        public static int S = 2131951972;
        public static int T = 2131951974;
        public static int U = 2131951976;
        public static int V = 2131951980;
        public static int W = 2131951981;
        public static int X = 2131951982;
        public static int Y = 2131951983;
        public static int Z = 2131951984;
        public static int a0 = 2131951985;
        public static int b0 = 2131951986;
        public static int c0 = 2131951987;
        public static int d0 = 2131952002;
        public static int e0 = 2131952016;
    }
    public static final class style {
        public static int a = 2132017160;
        public static int b = 2132017161;
        public static int c = 2132017500;
        public static int d = 2132017503;
        public static int e = 2132017596;
        public static int f = 2132017642;
        public static int g = 2132017751;
        public static int h = 2132017956;
        public static int i = 2132017808;
        public static int j = 2132017841;
        public static int k = 2132018025;
        public static int l = 2132018090;
        public static int m = 2132018092;
        public static int n = 2132018093;
        public static int o = 2132018094;
        public static int p = 2132018095;
        public static int q = 2132018098;
        public static int r = 2132018099;
        public static int s = 2132018100;
        public static int t = 2132018117;
        public static int u = 2132018165;
        public static int v = 2132018237;
        public static int w = 2132018239;
        public static int x = 2132018242;
        public static int y = 2132018284;
        public static int z = 2132018285;
        public static int A = 2132018293;
        public static int B = 2132018305;
        public static int C = 2132018311;
        public static int D = 2132018307;
        public static int E = 2132018312;
        public static int F = 2132018317;
        public static int G = 2132018318;
        public static int H = 2132018319;
        public static int I = 2132018321;
        public static int J = 2132018324;
        public static int K = 2132018325;
        public static int L = 2132018326;
        public static int M = 2132018350;
        public static int N = 2132018361;
        public static int O = 2132018362;
        public static int P = 2132018363;
        public static int Q = 2132018383;
        public static int R = 2132018385;
        public static int S = 2132018393;
        public static int T = 2132018397;
    }
    public static final class styleable {
        public static int A = 3;
        public static int A0 = 15;
        public static int A1 = 39;
        public static int A3 = 5;
        public static int A4 = 2;
        public static int A6 = 15;
        public static int A7 = 69;
        public static int B = 4;
        public static int B0 = 16;
        public static int B1 = 40;
        public static int B3 = 7;
        public static int B4 = 3;
        public static int B5;
        public static int B6 = 16;
        public static int B7 = 70;
        public static int C = 5;
        public static int C0 = 17;
        public static int C1 = 41;
        public static int C3 = 8;
        public static int C4 = 4;
        public static int C5 = 1;
        public static int C6 = 17;
        public static int C7 = 71;
        public static int D = 6;
        public static int D0 = 18;
        public static int D3 = 9;
        public static int D5 = 2;
        public static int D6 = 18;
        public static int D7 = 72;
        public static int E = 7;
        public static int E0 = 19;
        public static int E3 = 10;
        public static int E5 = 3;
        public static int E6 = 19;
        public static int E7 = 73;
        public static int F = 8;
        public static int F0 = 20;
        public static int F1;
        public static int F5 = 4;
        public static int F6 = 20;
        public static int G = 9;
        public static int G0 = 21;
        public static int G1 = 1;
        public static int G3;
        public static int G5 = 5;
        public static int G6 = 21;
        public static int G7;
        public static int H = 10;
        public static int H0 = 23;
        public static int H1 = 2;
        public static int H2;
        public static int H3 = 1;
        public static int H5 = 6;
        public static int H6 = 22;
        public static int H7 = 1;
        public static int I = 11;
        public static int I2 = 1;
        public static int I3 = 2;
        public static int I5 = 7;
        public static int I6 = 23;
        public static int I7 = 2;
        public static int J = 12;
        public static int J1;
        public static int J2 = 2;
        public static int J3 = 3;
        public static int J5 = 8;
        public static int J6 = 24;
        public static int K = 13;
        public static int K1 = 1;
        public static int K3 = 4;
        public static int K5 = 9;
        public static int K6 = 25;
        public static int L = 14;
        public static int L3 = 5;
        public static int L6 = 26;
        public static int L7;
        public static int M = 15;
        public static int M0;
        public static int M1;
        public static int M3 = 6;
        public static int M6 = 27;
        public static int M7 = 1;
        public static int N = 16;
        public static int N1 = 1;
        public static int N3 = 7;
        public static int N6 = 28;
        public static int N7 = 2;
        public static int O = 17;
        public static int O1 = 2;
        public static int O2;
        public static int O3 = 8;
        public static int O6 = 29;
        public static int O7 = 3;
        public static int P = 18;
        public static int P0;
        public static int P2 = 1;
        public static int P3 = 9;
        public static int P6 = 30;
        public static int P7 = 4;
        public static int Q = 19;
        public static int Q0 = 1;
        public static int Q2 = 2;
        public static int Q6 = 31;
        public static int Q7 = 5;
        public static int R = 20;
        public static int R0 = 3;
        public static int R1;
        public static int R2 = 3;
        public static int R6 = 32;
        public static int R7 = 6;
        public static int S = 21;
        public static int S0 = 4;
        public static int S1 = 1;
        public static int S2 = 4;
        public static int S3;
        public static int S6 = 33;
        public static int S7 = 7;
        public static int T = 22;
        public static int T0 = 5;
        public static int T2 = 5;
        public static int T3 = 1;
        public static int T6 = 34;
        public static int T7 = 8;
        public static int U = 23;
        public static int U0 = 6;
        public static int U2 = 6;
        public static int U3 = 2;
        public static int U6 = 35;
        public static int V = 24;
        public static int V0 = 7;
        public static int V3 = 3;
        public static int V5;
        public static int V6 = 36;
        public static int W = 25;
        public static int W0 = 8;
        public static int W2;
        public static int W3 = 4;
        public static int W4;
        public static int W5 = 1;
        public static int W6 = 37;
        public static int X = 26;
        public static int X0 = 9;
        public static int X2 = 1;
        public static int X3 = 6;
        public static int X5 = 2;
        public static int X6 = 38;
        public static int Y0 = 10;
        public static int Y2 = 2;
        public static int Y3 = 7;
        public static int Y5 = 3;
        public static int Y6 = 39;
        public static int Z = 1;
        public static int Z0 = 11;
        public static int Z2 = 3;
        public static int Z3 = 8;
        public static int Z5 = 4;
        public static int Z6 = 40;
        public static int a0 = 2;
        public static int a1 = 12;
        public static int a3 = 4;
        public static int a4 = 9;
        public static int a5;
        public static int a6 = 5;
        public static int a7 = 41;
        public static int b0 = 3;
        public static int b1 = 13;
        public static int b3 = 5;
        public static int b4 = 10;
        public static int b6 = 6;
        public static int b7 = 42;
        public static int c0 = 4;
        public static int c1 = 14;
        public static int c3 = 6;
        public static int c6 = 7;
        public static int c7 = 43;
        public static int d0 = 5;
        public static int d1 = 15;
        public static int d3 = 7;
        public static int d5;
        public static int d6 = 8;
        public static int d7 = 44;
        public static int e0 = 6;
        public static int e1 = 16;
        public static int e3 = 8;
        public static int e6 = 9;
        public static int e7 = 45;
        public static int f0 = 7;
        public static int f1 = 17;
        public static int f3 = 9;
        public static int f4;
        public static int f6 = 10;
        public static int f7 = 46;
        public static int g0 = 8;
        public static int g1 = 18;
        public static int g2;
        public static int g3 = 10;
        public static int g4 = 1;
        public static int g6 = 12;
        public static int g7 = 47;
        public static int h0 = 9;
        public static int h1 = 19;
        public static int h2 = 1;
        public static int h3 = 11;
        public static int h5;
        public static int h6 = 14;
        public static int h7 = 48;
        public static int i1 = 20;
        public static int i3 = 12;
        public static int i4;
        public static int i5 = 1;
        public static int i7 = 49;
        public static int j1 = 21;
        public static int j3 = 13;
        public static int j4 = 1;
        public static int j5 = 2;
        public static int j6;
        public static int j7 = 50;
        public static int k1 = 22;
        public static int k2;
        public static int k3 = 14;
        public static int k5 = 3;
        public static int k7 = 51;
        public static int l0;
        public static int l1 = 23;
        public static int l3 = 15;
        public static int l5 = 4;
        public static int l6;
        public static int l7 = 52;
        public static int m0 = 1;
        public static int m1 = 24;
        public static int m3 = 16;
        public static int m4;
        public static int m5 = 5;
        public static int m6 = 1;
        public static int m7 = 53;
        public static int n;
        public static int n0 = 2;
        public static int n1 = 25;
        public static int n3 = 19;
        public static int n4 = 1;
        public static int n5 = 6;
        public static int n6 = 2;
        public static int n7 = 54;
        public static int o = 1;
        public static int o0 = 3;
        public static int o1 = 26;
        public static int o3 = 20;
        public static int o4 = 2;
        public static int o5 = 7;
        public static int o6 = 3;
        public static int o7 = 55;
        public static int p = 2;
        public static int p0 = 4;
        public static int p1 = 27;
        public static int p2;
        public static int p3 = 21;
        public static int p5 = 8;
        public static int p6 = 4;
        public static int p7 = 56;
        public static int q0 = 5;
        public static int q1 = 28;
        public static int q2 = 1;
        public static int q4;
        public static int q5 = 9;
        public static int q6 = 5;
        public static int q7 = 57;
        public static int r0 = 6;
        public static int r1 = 29;
        public static int r2 = 2;
        public static int r3;
        public static int r4 = 1;
        public static int r6 = 6;
        public static int r7 = 58;
        public static int s0 = 7;
        public static int s1 = 30;
        public static int s3 = 1;
        public static int s4 = 2;
        public static int s6 = 7;
        public static int s7 = 59;
        public static int t0 = 8;
        public static int t1 = 31;
        public static int t3 = 2;
        public static int t5 = 2;
        public static int t6 = 8;
        public static int t7 = 60;
        public static int u0 = 9;
        public static int u1 = 32;
        public static int u3 = 3;
        public static int u4;
        public static int u5 = 3;
        public static int u6 = 9;
        public static int u7 = 61;
        public static int v0 = 10;
        public static int v1 = 33;
        public static int v4 = 1;
        public static int v5 = 4;
        public static int v6 = 10;
        public static int v7 = 64;
        public static int w0 = 11;
        public static int w1 = 34;
        public static int w3 = 1;
        public static int w4 = 2;
        public static int w5 = 5;
        public static int w6 = 11;
        public static int w7 = 65;
        public static int x;
        public static int x0 = 12;
        public static int x1 = 35;
        public static int x3 = 2;
        public static int x5 = 6;
        public static int x6 = 12;
        public static int x7 = 66;
        public static int y = 1;
        public static int y0 = 13;
        public static int y1 = 36;
        public static int y3 = 3;
        public static int y4;
        public static int y6 = 13;
        public static int y7 = 67;
        public static int z = 2;
        public static int z0 = 14;
        public static int z1 = 37;
        public static int z3 = 4;
        public static int z4 = 1;
        public static int z6 = 14;
        public static int z7 = 68;
        public static int[] a = {2130968660, 2130968667, 2130968668, 2130968956, 2130968957, 2130968958, 2130968959,
                2130968960, 2130968961, 2130969003, 2130969031, 2130969032, 2130969066, 2130969199, 2130969207,
                2130969215, 2130969216, 2130969220, 2130969241, 2130969266, 2130969393, 2130969542, 2130969603,
                2130969623, 2130969624, 2130969784, 2130969788, 2130969937, 2130969951};
        public static int[] b = {16842931};
        public static int[] c = {16843071};
        public static int[] d = {};
        public static int[] e = {2130968660, 2130968667, 2130968871, 2130969199, 2130969788, 2130969951};
        public static int[] f = {2130969097, 2130969248};
        public static int[] g = {16842994, 2130968738, 2130968741, 2130969382, 2130969383, 2130969538, 2130969707,
                2130969727};
        public static int[] h = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        public static int[] i = {16842960, 16843161};
        public static int[] j = {16843161, 16843849, 16843850, 16843851};
        public static int[] k = {16842964, 16843919, 16844096, 2130969066, 2130969098, 2130969371, 2130969372,
                2130969373, 2130969773};
        public static int[] l = {2130969764, 2130969765, 2130969769, 2130969770};
        public static int[] m = {2130969367, 2130969368, 2130969369};
        public static int[] q = {};
        public static int[] r = {16843033, 2130969753, 2130969934, 2130969935};
        public static int[] s = {16843074, 2130969927, 2130969928, 2130969929};
        public static int[] t = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        public static int[] u = {16842804, 2130968652, 2130968653, 2130968654, 2130968655, 2130968656, 2130969044,
                2130969045, 2130969046, 2130969047, 2130969049, 2130969050, 2130969051, 2130969052, 2130969070,
                2130969136, 2130969172, 2130969182, 2130969296, 2130969375, 2130969842, 2130969897};
        public static int[] v = {16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582,
                2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590,
                2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599,
                2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607,
                2130968608, 2130968609, 2130968610, 2130968616, 2130968622, 2130968623, 2130968624, 2130968625,
                2130968650, 2130968710, 2130968730, 2130968731, 2130968732, 2130968733, 2130968734, 2130968743,
                2130968744, 2130968817, 2130968828, 2130968884, 2130968885, 2130968886, 2130968888, 2130968889,
                2130968890, 2130968891, 2130968916, 2130968918, 2130968940, 2130968971, 2130969022, 2130969027,
                2130969028, 2130969034, 2130969039, 2130969057, 2130969058, 2130969062, 2130969063, 2130969065,
                2130969215, 2130969234, 2130969378, 2130969379, 2130969380, 2130969381, 2130969384, 2130969385,
                2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392, 2130969573,
                2130969574, 2130969575, 2130969602, 2130969604, 2130969631, 2130969633, 2130969634, 2130969635,
                2130969671, 2130969676, 2130969678, 2130969679, 2130969738, 2130969739, 2130969804, 2130969865,
                2130969867, 2130969868, 2130969869, 2130969871, 2130969872, 2130969873, 2130969874, 2130969885,
                2130969886, 2130969954, 2130969955, 2130969957, 2130969958, 2130970002, 2130970018, 2130970019,
                2130970020, 2130970021, 2130970022, 2130970023, 2130970024, 2130970025, 2130970026, 2130970027};
        public static int[] w = {2130968648, 2130968661, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675,
                2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684,
                2130968685, 2130968686, 2130968687, 2130969217, 2130969218, 2130969295, 2130969451, 2130969455,
                2130969550, 2130969552, 2130970000, 2130970001};
        public static int[] Y = {16843065, 2130969204, 2130969242, 2130969247, 2130969482, 2130969697, 2130969700,
                2130969967, 2130969970, 2130969977};
        public static int[] i0 = {2130968620, 2130968669, 2130969066, 2130969118, 2130969119, 2130969120, 2130969121,
                2130969122, 2130969123, 2130969124, 2130969208, 2130969477, 2130969541, 2130969565, 2130969567,
                2130969568, 2130969645};
        public static int[] j0 = {16843072, 2130968946, 2130969260, 2130969683, 2130969691};
        public static int[] k0 = {16843039, 16843040, 16843840, 2130968669, 2130968696, 2130968697, 2130968698,
                2130968699, 2130968700, 2130968702, 2130968703, 2130968704, 2130968705, 2130969192, 2130969398,
                2130969399, 2130969400, 2130969565, 2130969567, 2130969568, 2130969572, 2130969683, 2130969691,
                2130969696};
        public static int[] I0 = {2130968629};
        public static int[] J0 = {2130969630, 2130969694};
        public static int[] K0 = {16843071, 16843072, 2130968747, 2130968748, 2130968749, 2130968751, 2130968752,
                2130968753, 2130968962, 2130968963, 2130968965, 2130968966, 2130968968};
        public static int[] L0 = {2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968761,
                2130968762, 2130968763, 2130968764, 2130968765};
        public static int[] N0 = {16843016, 2130968814, 2130968815, 2130968816};
        public static int[] O0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968820,
                2130968821, 2130968825, 2130968826, 2130968829, 2130968830, 2130968831, 2130968833, 2130968834,
                2130968835, 2130968836, 2130968837, 2130968838, 2130968839, 2130968844, 2130968845, 2130968846,
                2130968848, 2130968864, 2130968865, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870,
                2130969084, 2130969205, 2130969221, 2130969226, 2130969653, 2130969683, 2130969691, 2130969703,
                2130969887, 2130969902};
        public static int[] D1 = {2130968819, 2130968840, 2130968841, 2130968842, 2130969680, 2130969728, 2130969730};
        public static int[] E1 = {2130969243, 2130969245, 2130969246};
        public static int[] I1 = {2130968860, 2130968863};
        public static int[] L1 = {2130968861, 2130969429, 2130969681};
        public static int[] P1 = {2130968875, 2130968876, 2130968877, 2130968969, 2130969100, 2130969101, 2130969102,
                2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969117, 2130969184, 2130969454,
                2130969660, 2130969662, 2130969774, 2130969937, 2130969939, 2130969940, 2130969947, 2130969950,
                2130969953};
        public static int[] Q1 = {2130969305, 2130969306};
        public static int[] T1 = {16843173, 16843551, 16844359, 2130968630, 2130969291};
        public static int[] U1 = {16843015, 2130968735, 2130968745, 2130968746};
        public static int[] V1 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001,
                16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555,
                16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968634,
                2130968637, 2130968691, 2130968692, 2130968693, 2130968812, 2130968951, 2130968952, 2130969043,
                2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159,
                2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969166, 2130969167, 2130969168,
                2130969169, 2130969170, 2130969194, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311,
                2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319,
                2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327,
                2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335,
                2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343,
                2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351,
                2130969352, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360,
                2130969361, 2130969362, 2130969365, 2130969370, 2130969532, 2130969533, 2130969581, 2130969590,
                2130969600, 2130969625, 2130969626, 2130969627, 2130969980, 2130969982, 2130969984, 2130970007};
        public static int[] W1 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996,
                16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072,
                16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968691, 2130968692,
                2130968693, 2130968812, 2130968852, 2130968853, 2130968854, 2130968855, 2130968856, 2130968948,
                2130968951, 2130968952, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157,
                2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969166,
                2130969167, 2130969168, 2130969169, 2130969170, 2130969194, 2130969299, 2130969307, 2130969308,
                2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316,
                2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324,
                2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332,
                2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340,
                2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348,
                2130969349, 2130969350, 2130969351, 2130969352, 2130969354, 2130969355, 2130969356, 2130969357,
                2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969365, 2130969366, 2130969370};
        public static int[] X1 = {2130968954, 2130969595};
        public static int[] Y1 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001,
                16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553,
                16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770,
                16843840, 2130968634, 2130968637, 2130968691, 2130968692, 2130968693, 2130968812, 2130968947,
                2130968951, 2130968952, 2130969021, 2130969043, 2130969152, 2130969153, 2130969154, 2130969155,
                2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163,
                2130969164, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969194, 2130969307,
                2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315,
                2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323,
                2130969324, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332,
                2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340,
                2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969349,
                2130969350, 2130969351, 2130969352, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358,
                2130969359, 2130969360, 2130969361, 2130969362, 2130969365, 2130969370, 2130969532, 2130969533,
                2130969581, 2130969590, 2130969600, 2130969627, 2130969982, 2130969984};
        public static int[] Z1 = {2130969290, 2130969772};
        public static int[] a2 = {16842931, 2130969302, 2130969303, 2130969304, 2130969353, 2130969363, 2130969364};
        public static int[] b2 = {2130968647, 2130968997, 2130968998, 2130968999, 2130969000, 2130969001, 2130969002,
                2130969004, 2130969005, 2130969006, 2130969479};
        public static int[] c2 = {2130968644, 2130968645, 2130968688, 2130968883, 2130969048, 2130969191, 2130969737,
                2130969908};
        public static int[] d2 = {2130969066};
        public static int[] e2 = {2130968874, 2130969066, 2130969108, 2130969109, 2130969205, 2130969703, 2130969717};
        public static int[] f2 = {2130968694, 2130968695};
        public static int[] i2 = {16842766, 2130968669, 2130968670, 2130968709, 2130969066, 2130969084, 2130969125,
                2130969126, 2130969205, 2130969219, 2130969453, 2130969620, 2130969653, 2130969683, 2130969691,
                2130969703, 2130969993};
        public static int[] j2 = {2130968694};
        public static int[] l2 = {2130969277, 2130969376};
        public static int[] m2 = {2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179,
                2130969180};
        public static int[] n2 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969171, 2130969181, 2130969182,
                2130969183, 2130969989};
        public static int[] o2 = {16843017, 16843264, 2130969186};
        public static int[] s2 = {16842755, 16842960, 16842961};
        public static int[] t2 = {16842755, 16842961};
        public static int[] u2 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
                16844048, 16844049, 16844050, 16844051};
        public static int[] v2 = {16843173, 16844052};
        public static int[] w2 = {2130968632, 2130968706, 2130968728, 2130968970, 2130968992, 2130969235, 2130969236,
                2130969237, 2130969238, 2130969563, 2130969655, 2130969656, 2130969657, 2130970010};
        public static int[] x2 = {2130969398, 2130969399, 2130969400, 2130969565, 2130969567, 2130969568, 2130969570,
                2130969572};
        public static int[] y2 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558,
                16843559, 16843560, 16843770, 16843840, 2130968996, 2130969188, 2130969532, 2130969534, 2130969980,
                2130969982, 2130969984};
        public static int[] z2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
                16843770, 16843840, 2130968996, 2130969188, 2130969532, 2130969534, 2130969982, 2130969984, 2130970012,
                2130970013, 2130970014, 2130970015, 2130970016};
        public static int[] A2 = {2130968996, 2130969043, 2130969188, 2130969288, 2130969534, 2130969581, 2130969584,
                2130969585, 2130969586, 2130969587, 2130969731, 2130969982};
        public static int[] B2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
                16843770, 16843840, 2130968996, 2130969188, 2130969532, 2130969534, 2130969982, 2130969984, 2130970011,
                2130970012, 2130970013, 2130970014, 2130970015};
        public static int[] C2 = {2130969188, 2130969534, 2130969535, 2130969536, 2130969553, 2130969555, 2130969556,
                2130969986, 2130969987, 2130969988, 2130970004, 2130970005, 2130970006};
        public static int[] D2 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701,
                16843702, 2130968691, 2130968692, 2130968693, 2130968812, 2130968951, 2130968952, 2130969194,
                2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314,
                2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322,
                2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330,
                2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338,
                2130969339, 2130969340, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347,
                2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969354, 2130969355, 2130969356,
                2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969365, 2130969370,
                2130969452, 2130969457, 2130969481, 2130969485};
        public static int[] E2 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130969032, 2130969037, 2130969458,
                2130969701};
        public static int[] F2 = {16842931, 16842996, 16842997, 16843137};
        public static int[] G2 = {2130969240, 2130969244, 2130969976};
        public static int[] K2 = {16843436, 16843437};
        public static int[] L2 = {2130968662, 2130968663, 2130968664, 2130968665, 2130968669};
        public static int[] M2 = {2130969401, 2130969402, 2130969403, 2130969404, 2130969405, 2130969406};
        public static int[] N2 = {16843296, 16843916, 2130969056, 2130969723, 2130969724, 2130969725, 2130969726};
        public static int[] V2 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968669, 2130968670,
                2130968980, 2130969066, 2130969220, 2130969222, 2130969223, 2130969224, 2130969227, 2130969228,
                2130969653, 2130969683, 2130969691, 2130969776, 2130969777, 2130969952};
        public static int[] q3 = {16842766, 2130968818, 2130969680, 2130969730};
        public static int[] v3 = {16843277, 2130968669, 2130969007, 2130969008, 2130969009, 2130969010, 2130969548,
                2130969632, 2130970028, 2130970029, 2130970030};
        public static int[] F3 = {16843191, 16843192, 16843193, 16843194, 2130969258, 2130969270, 2130969271,
                2130969278, 2130969279, 2130969284};
        public static int[] Q3 = {16843237, 2130968750, 2130968820, 2130968822, 2130968823, 2130968824, 2130968825,
                2130969653, 2130969683, 2130969691, 2130969766, 2130969776, 2130969777};
        public static int[] R3 = {16843015, 2130968735, 2130968737, 2130968739, 2130968740, 2130968745, 2130968811,
                2130968827, 2130969087, 2130969094, 2130969995};
        public static int[] c4 = {2130969767, 2130969768};
        public static int[] d4 = {2130969033, 2130969035, 2130969036, 2130969038, 2130969297};
        public static int[] e4 = {2130968745, 2130969995};
        public static int[] h4 = {2130969683, 2130969691};
        public static int[] k4 = {2130969912, 2130969913, 2130969914, 2130969915, 2130969971, 2130969972, 2130969973};
        public static int[] l4 = {16843958, 16844159, 2130969375};
        public static int[] p4 = {16842804, 16844159, 2130969375};
        public static int[] t4 = {2130968669, 2130968862, 2130969289};
        public static int[] x4 = {2130969394, 2130969396, 2130969541, 2130969785, 2130969938};
        public static int[] D4 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        public static int[] E4 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233,
                16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968631,
                2130968955, 2130969227, 2130969228, 2130969551, 2130969698, 2130969960};
        public static int[] F4 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969619,
                2130969778};
        public static int[] G4 = {2130969486, 2130969487, 2130969488, 2130969489, 2130969490, 2130969491};
        public static int[] H4 = {2130968634, 2130968637, 2130969043, 2130969531, 2130969533, 2130969581, 2130969625,
                2130969626, 2130969627, 2130969982};
        public static int[] I4 = {2130969554, 2130969557};
        public static int[] J4 = {2130968642, 2130968993, 2130969299, 2130969492, 2130969532, 2130969704};
        public static int[] K4 = {2130969011, 2130969300};
        public static int[] L4 = {2130969839, 2130969840, 2130969841};
        public static int[] M4 = {16843093, 16843097, 16843173, 2130969397, 2130969683};
        public static int[] N4 = {2130968614, 2130968669, 2130969066, 2130969256, 2130969257, 2130969262, 2130969263,
                2130969267, 2130969268, 2130969269, 2130969281, 2130969282, 2130969283, 2130969284, 2130969294,
                2130969476};
        public static int[] O4 = {2130969198, 2130969265, 2130969478, 2130969565, 2130969570, 2130969572, 2130969683,
                2130969691};
        public static int[] P4 = {16842931, 16842964, 16842973, 16843039, 2130968712, 2130969035, 2130969036,
                2130969054, 2130969066, 2130969198, 2130969257, 2130969259, 2130969261, 2130969262, 2130969263,
                2130969264, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275,
                2130969276, 2130969280, 2130969282, 2130969284, 2130969285, 2130969476, 2130969683, 2130969691,
                2130969779, 2130969780, 2130969781, 2130969782, 2130969961};
        public static int[] Q4 = {2130968859, 2130969838};
        public static int[] R4 = {2130968649, 2130969040, 2130969041, 2130969042, 2130969374, 2130969448, 2130969456,
                2130969537, 2130969546, 2130969559, 2130969654, 2130969748, 2130969749, 2130969750, 2130969751,
                2130969752, 2130969962, 2130969963, 2130969964};
        public static int[] S4 = {16843126, 16843465, 2130969562};
        public static int[] T4 = {2130969763};
        public static int[] U4 = {16842972, 16843551, 2130969341, 2130969532, 2130970007};
        public static int[] V4 = {2130969429};
        public static int[] X4 = {2130969483, 2130969999};
        public static int[] Y4 = {2130969564, 2130969571};
        public static int[] Z4 = {16842948, 16842987, 16842993, 2130969127, 2130969128, 2130969129, 2130969130,
                2130969131, 2130969301, 2130969651, 2130969736, 2130969754};
        public static int[] b5 = {2130969250};
        public static int[] c5 = {2130968701};
        public static int[] e5 = {16842804, 16843087, 16843088, 2130968669, 2130969012, 2130969014, 2130969066,
                2130969185, 2130969206, 2130969541, 2130969776, 2130969777, 2130969936};
        public static int[] f5 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968635,
                2130968636, 2130968651, 2130968659, 2130968669, 2130968864, 2130968945, 2130969013, 2130969193,
                2130969198, 2130969206, 2130969229, 2130969298, 2130969628, 2130969629, 2130969668, 2130969669,
                2130969670, 2130969783, 2130969794, 2130969994, 2130970008};
        public static int[] g5 = {2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 2130968981, 2130968982,
                2130968983, 2130968984, 2130968985};
        public static int[] r5 = {2130968962, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968968,
                2130969683, 2130969691, 2130969776, 2130969777};
        public static int[] s5 = {16843039, 16843040, 16843840, 2130968669, 2130968696, 2130968974, 2130969683,
                2130969691};
        public static int[] y5 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969195, 2130969196, 2130969292,
                2130969293, 2130969484, 2130969909, 2130969910, 2130969911, 2130969916, 2130969917, 2130969918,
                2130969922, 2130969923, 2130969924, 2130969925, 2130969926, 2130969930, 2130969931, 2130969932,
                2130969967, 2130969968, 2130969969, 2130969974, 2130969975, 2130969976};
        public static int[] z5 = {2130969733, 2130969734, 2130969735};
        public static int[] A5 = {16843039, 2130968612, 2130968639, 2130968666, 2130968669, 2130968670, 2130969066,
                2130969449, 2130969683, 2130969691};
        public static int[] L5 = {16842930, 16843126, 16843131, 16843362, 2130969603};
        public static int[] M5 = {16842960, 2130968953};
        public static int[] N5 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        public static int[] O5 = {16843161};
        public static int[] P5 = {2130969015};
        public static int[] Q5 = {16843044, 16843045, 16843074, 2130969706, 2130969747, 2130969800, 2130969801,
                2130969805, 2130969919, 2130969920, 2130969921, 2130969966, 2130969978, 2130969979};
        public static int[] R5 = {2130969995};
        public static int[] S5 = {16842754, 16842994, 16843087};
        public static int[] T5 = {2130969808, 2130969809, 2130969810, 2130969811, 2130969812, 2130969813, 2130969814,
                2130969815, 2130969816, 2130969817, 2130969818, 2130969819, 2130969820, 2130969821, 2130969822,
                2130969823, 2130969824, 2130969825, 2130969826, 2130969827, 2130969828, 2130969829, 2130969831,
                2130969832, 2130969834, 2130969835, 2130969836};
        public static int[] U5 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
                16843107, 16843108, 16843692, 16844165, 2130969172, 2130969182, 2130969842, 2130969897};
        public static int[] i6 = {2130969892};
        public static int[] k6 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968717,
                2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725,
                2130968726, 2130968727, 2130968986, 2130968987, 2130968988, 2130968989, 2130968990, 2130968991,
                2130968994, 2130968995, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079,
                2130969080, 2130969081, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093,
                2130969095, 2130969096, 2130969099, 2130969200, 2130969201, 2130969202, 2130969203, 2130969211,
                2130969212, 2130969213, 2130969214, 2130969576, 2130969577, 2130969578, 2130969579, 2130969580,
                2130969592, 2130969593, 2130969594, 2130969616, 2130969617, 2130969618, 2130969683, 2130969691,
                2130969756, 2130969757, 2130969758, 2130969759, 2130969760, 2130969761, 2130969762, 2130969791,
                2130969792, 2130969793};
        public static int[] F7 = {16842804, 2130969082, 2130969083};
        public static int[] J7 = {16842927, 16843072, 2130968736, 2130968872, 2130968873, 2130968956, 2130968957,
                2130968958, 2130968959, 2130968960, 2130968961, 2130969393, 2130969395, 2130969450, 2130969476,
                2130969539, 2130969540, 2130969603, 2130969784, 2130969786, 2130969787, 2130969937, 2130969941,
                2130969942, 2130969943, 2130969944, 2130969945, 2130969946, 2130969948, 2130969949};
        public static int[] K7 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968669,
                2130969702};
        public static int[] U7 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
                16843560, 16843770, 16843840, 2130969980};
        public static int[] V7 = {16842960, 2130968657, 2130968949, 2130968950, 2130969060, 2130969300, 2130969529,
                2130969581, 2130969755, 2130969981, 2130969983};
        public static int[] W7 = {2130968953, 2130969641, 2130969642, 2130969643, 2130969644};
        public static int[] X7 = {16842752, 16842970, 2130969566, 2130969569, 2130969907};
        public static int[] Y7 = {16842964, 2130968669, 2130968670};
        public static int[] Z7 = {16842948};
        public static int[] a8 = {16842960, 16842994, 16842995};
    }
}
