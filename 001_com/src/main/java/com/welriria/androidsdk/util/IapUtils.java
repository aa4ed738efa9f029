package com.welriria.androidsdk.util;

import com.welriria.androidsdk.pay.ProductBean;
import com.welriria.androidsdk.platform.pay.PlatformProductBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The pay screens' settings and the game's products.
 */
public class IapUtils {

	/** The SDK server's address, ending in "/". The host sets it; tests and examples point it at the stand-in. */
	public static String BASE_URL = "";

	public static String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";

	/** The platform name the points pay screen sends with its orders. */
	public static String PLATFORM = "platform";

	/** When true, the points pay screen sends the game's own order id (pay_extradata) for the order. */
	public static boolean ISORDERID = false;

	/** The products sold through Google Play. */
	public static ArrayList<ProductBean> getProductBeanList() {
		ArrayList<ProductBean> list = new ArrayList<ProductBean>();
		for (String[] f : readProducts("google")) {
			list.add(new ProductBean(f[1], f[3], f[4], f[5], f[6], f[7]));
		}
		return list;
	}

	/** The products bought with platform points. */
	public static ArrayList<PlatformProductBean> getProductBeanListForPlatform() {
		ArrayList<PlatformProductBean> list = new ArrayList<PlatformProductBean>();
		for (String[] f : readProducts("platform")) {
			list.add(new PlatformProductBean(f[1], f[2], f[3], f[4], f[5], f[6], f[7]));
		}
		return list;
	}

	/**
	 * The lines of res/raw/products.txt for one kind, each split at ",": kind, productId, title,
	 * description, price, price amount, currency, gold. Lines starting with "#" are comments.
	 */
	private static List<String[]> readProducts(String kind) {
		List<String[]> lines = new ArrayList<String[]>();
		int id = ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "raw", "products");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				ViewUtil.mContext.getResources().openRawResource(id), StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null;) {
				String[] fields = line.split(",");
				if (fields.length == 8 && fields[0].equals(kind)) {
					lines.add(fields);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("res/raw/products.txt", e);
		}
		return lines;
	}
}
