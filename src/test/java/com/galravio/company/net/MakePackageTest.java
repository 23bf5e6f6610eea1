package com.galravio.company.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class MakePackageTest {
	private final MakePackage makePackage = new MakePackage();

	@Test
	public void appPackageParsesBackToItsBody() throws IOException {
		byte[] pkg = makePackage.generalPackage(2, "1,501 车辆");
		// Byte 5 marks the sender: 0xF0 for the app, 0xF1 for the center; the mask is needed
		// because Java bytes are signed and 0xF0 reads as -16.
		assertEquals(0xF0, pkg[5] & 0xFF);
		// Byte 6 carries the package type.
		assertEquals(2, pkg[6]);
		assertEquals("1,501 车辆", makePackage.parseBytes(pkg));
		assertArrayEquals(pkg, makePackage.readPackage(new ByteArrayInputStream(pkg)));
	}

	@Test
	public void centerPackagesCarryTheTypeAtSixAndAreReadOneByOne() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(makePackage.centerPackage(4, "20101,1,断油电指令下发成功"));
		// An empty body still makes a whole package that reads back as "".
		stream.write(makePackage.centerPackage(2, ""));
		ByteArrayInputStream in = new ByteArrayInputStream(stream.toByteArray());

		byte[] first = makePackage.readPackage(in);
		assertEquals(0xF1, first[5] & 0xFF);
		assertEquals(4, first[6]);
		assertEquals("20101,1,断油电指令下发成功", makePackage.parseBytes(first));
		byte[] second = makePackage.readPackage(in);
		assertEquals(0xF1, second[5] & 0xFF);
		assertEquals(2, second[6]);
		assertEquals("", makePackage.parseBytes(second));
		// Once the stream is used up, readPackage returns null rather than throwing.
		assertNull(makePackage.readPackage(in));
	}

	@Test(expected = IOException.class)
	public void aDamagedPackageIsRefused() throws IOException {
		byte[] pkg = makePackage.centerPackage(3, "[]");
		// Overwriting a byte after the type and header leaves a package that must be refused, not
		// returned.
		pkg[7] = 'x';
		makePackage.readPackage(new ByteArrayInputStream(pkg));
	}
}
