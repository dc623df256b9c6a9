/**
 * Gives an integer sine for angles in 1/64-degree units. The angle is normalised to one turn,
 * rounded to the nearest whole degree, and used to read a 0..90 degree quarter-wave table. The
 * table is mirrored and negated for the other three quadrants, so results carry the table's scale
 * with the quadrant's sign.
 */
public final class TrigTable
{
	private static final int[] breakpoints = new int[]{ 64, 173, 472, 1285, 3494 };

	/**
	 * Holds 91 entries for whole degrees 0..90; index 0 keeps Java's default 0, which is sin 0°.
	 */
	private static final short[] sineTable;
	static
	{
		//初始化sineTable
		sineTable = new short[ 90 + 1 ];
		// sineTable[i] 约为 64 * sin(i°)，i 取 0..90

		sineTable[0+1]=0x0001;
		sineTable[0+2]=0x0002;
		sineTable[0+3]=0x0003;
		sineTable[0+4]=0x0004;
		sineTable[0+5]=0x0005;
		sineTable[0+6]=0x0006;
		sineTable[0+7]=0x0007;
		sineTable[0+8]=0x0008;
		sineTable[0+9]=0x000A;
		sineTable[0+10]=0x000B;
		sineTable[0+11]=0x000C;
		sineTable[0+12]=0x000D;
		sineTable[0+13]=0x000E;
		sineTable[0+14]=0x000F;
		sineTable[0+15]=0x0010;
		sineTable[0+16]=0x0011;
		sineTable[0+17]=0x0012;
		sineTable[0+18]=0x0013;
		sineTable[0+19]=0x0014;
		sineTable[0+20]=0x0015;
		sineTable[0+21]=0x0016;
		sineTable[0+22]=0x0017;
		sineTable[0+23]=0x0019;
		sineTable[0+24]=0x001A;
		sineTable[0+25]=0x001B;
		sineTable[0+26]=0x001C;
		sineTable[0+27]=0x001D;
		sineTable[0+28]=0x001E;
		sineTable[0+29]=0x001F;
		sineTable[0+30]=0x0020;
		sineTable[0+31]=0x0020;
		sineTable[0+32]=0x0021;
		sineTable[0+33]=0x0022;
		sineTable[0+34]=0x0023;
		sineTable[0+35]=0x0024;
		sineTable[0+36]=0x0025;
		sineTable[0+37]=0x0026;
		sineTable[0+38]=0x0027;
		sineTable[0+39]=0x0028;
		sineTable[0+40]=0x0029;
		sineTable[0+41]=0x0029;
		sineTable[0+42]=0x002A;
		sineTable[0+43]=0x002B;
		sineTable[0+44]=0x002C;
		sineTable[0+45]=0x002D;
		sineTable[0+46]=0x002E;
		sineTable[0+47]=0x002E;
		sineTable[0+48]=0x002F;
		sineTable[0+49]=0x0030;
		sineTable[0+50]=0x0031;
		sineTable[0+51]=0x0031;
		sineTable[0+52]=0x0032;
		sineTable[0+53]=0x0033;
		sineTable[0+54]=0x0033;
		sineTable[0+55]=0x0034;
		sineTable[0+56]=0x0035;
		sineTable[0+57]=0x0035;
		sineTable[0+58]=0x0036;
		sineTable[0+59]=0x0036;
		sineTable[0+60]=0x0037;
		sineTable[0+61]=0x0037;
		sineTable[0+62]=0x0038;
		sineTable[0+63]=0x0039;
		sineTable[0+64]=0x0039;
		sineTable[0+65]=0x003A;
		sineTable[0+66]=0x003A;
		sineTable[0+67]=0x003A;
		sineTable[0+68]=0x003B;
		sineTable[0+69]=0x003B;
		sineTable[0+70]=0x003C;
		sineTable[0+71]=0x003C;
		sineTable[0+72]=0x003C;
		sineTable[0+73]=0x003D;
		sineTable[0+74]=0x003D;
		sineTable[0+75]=0x003D;
		sineTable[0+76]=0x003E;
		sineTable[0+77]=0x003E;
		sineTable[0+78]=0x003E;
		sineTable[0+79]=0x003E;
		sineTable[0+80]=0x003F;
		sineTable[0+81]=0x003F;
		sineTable[0+82]=0x003F;
		sineTable[0+83]=0x003F;
		sineTable[0+84]=0x003F;
		sineTable[0+85]=0x003F;
		sineTable[0+86]=0x003F;
		sineTable[0+87]=0x003F;
		sineTable[0+88]=0x003F;
		sineTable[0+89]=0x003F;
		sineTable[0+90]=0x0040;

		// 未被使用的查找表
		int[] tangentTable = new int[ 92 ];
		tangentTable[2]=1;
		tangentTable[3]=2;
		tangentTable[4]=3;
		tangentTable[5]=5;
		tangentTable[6]=6;
		tangentTable[7]=7;
		tangentTable[8]=8;
		tangentTable[9]=9;
		tangentTable[10]=10;
		tangentTable[11]=11;
		tangentTable[12]=13;
		tangentTable[13]=14;
		tangentTable[14]=15;
		tangentTable[15]=16;
		tangentTable[16]=17;
		tangentTable[17]=18;
		tangentTable[18]=20;
		tangentTable[19]=21;
		tangentTable[20]=22;
		tangentTable[21]=23;
		tangentTable[22]=25;
		tangentTable[23]=26;
		tangentTable[24]=27;
		tangentTable[25]=29;
		tangentTable[26]=30;
		tangentTable[27]=31;
		tangentTable[28]=33;
		tangentTable[29]=34;
		tangentTable[30]=36;
		tangentTable[31]=37;
		tangentTable[32]=39;
		tangentTable[33]=40;
		tangentTable[34]=42;
		tangentTable[35]=43;
		tangentTable[36]=45;
		tangentTable[37]=47;
		tangentTable[38]=49;
		tangentTable[39]=50;
		tangentTable[40]=52;
		tangentTable[41]=54;
		tangentTable[42]=56;
		tangentTable[43]=58;
		tangentTable[44]=60;
		tangentTable[45]=62;
		tangentTable[46]=65;
		tangentTable[47]=67;
		tangentTable[48]=69;
		tangentTable[49]=72;
		tangentTable[50]=74;
		tangentTable[51]=77;
		tangentTable[52]=80;
		tangentTable[53]=83;
		tangentTable[54]=86;
		tangentTable[55]=89;
		tangentTable[56]=93;
		tangentTable[57]=96;
		tangentTable[58]=100;
		tangentTable[59]=104;
		tangentTable[60]=108;
		tangentTable[61]=113;
		tangentTable[62]=117;
		tangentTable[63]=122;
		tangentTable[64]=128;
		tangentTable[65]=134;
		tangentTable[66]=140;
		tangentTable[67]=147;
		tangentTable[68]=154;
		tangentTable[69]=162;
		tangentTable[70]=171;
		tangentTable[71]=180;
		tangentTable[72]=191;
		tangentTable[73]=202;
		tangentTable[74]=216;
		tangentTable[75]=230;
		tangentTable[76]=247;
		tangentTable[77]=266;
		tangentTable[78]=288;
		tangentTable[79]=314;
		tangentTable[80]=345;
		tangentTable[81]=382;
		tangentTable[82]=428;
		tangentTable[83]=486;
		tangentTable[84]=561;
		tangentTable[85]=664;
		tangentTable[86]=813;
		tangentTable[87]=1046;
		tangentTable[88]=1465;
		tangentTable[89]=2444;
		tangentTable[90]=7333;
		tangentTable[91]=33554431;
	}
	

	// 四舍五入到64的倍数
	private final static int alignTo64( int value )
	{
		// Adds half a step and clears the low six bits, rounding a non-negative value to the
		// nearest multiple of 64: 100 becomes 132 and then 128.
		return ( value + 32 ) & ~0x3f;
	}


	private final static int tableIndex( int a )
	{
		// Turns 1/64-degree units into the nearest whole degree: 100 gives 2, and 5760 gives 90.
		return alignTo64( a ) >> 6;
	}

	// 角度单位为1/64度，23040 = 360 * 64
	public final static int sin( int angle )
	{
		// Java's % keeps the dividend's sign, so a negative angle stays negative until it is
		// lifted into 0..23039: -1000 becomes 22040.
		angle %= 23040;
		if ( angle < 0 )
			angle += 23040;
		// 1/4圆
		if ( angle <= 5760 )
		{
			// An angle of at most 5760 rounds to index 90 at most, so a direct read stays inside
			// the table.
			return sineTable[ ( tableIndex( angle ) ) ];
		}

		// 半圆
		else if ( angle <= 11520 )
		{
			// The second quadrant mirrors around 90°, so an angle rounding to 120° reads index 60.
			// The third quadrant negates the index minus 180, and the fourth negates 360 minus the
			// index, so 22040 (index 344) reads index 16, negated.
			return sineTable[ 180 - tableIndex( angle ) ];
		}
		// 3/4 圆
		else if ( angle <= 17280 )

			return -sineTable[ tableIndex( angle ) - 180 ];

		// 整个圆
		else
			return -sineTable[ 360 - tableIndex( angle ) ];
	}

}
