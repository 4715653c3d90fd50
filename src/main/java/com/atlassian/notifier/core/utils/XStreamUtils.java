/*
 * Converts objects to and from XML with XStream, building a fresh instance for each call. Each
 * instance uses the XPP driver when the MXParser class can be loaded and a DOM driver otherwise.
 * It writes enums as their constant name and resolves classes through both XStream's own loader
 * and the loader of this class.
 */
package com.atlassian.notifier.core.utils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.XppDriver;

public class XStreamUtils {

	/**
	 * Enums are written as bare text, for example AuthenticationType.NONE becomes NONE, and read
	 * back from that text.
	 */
	private static final Converter ENUM_CONVERTER = new Converter() {

		public boolean canConvert(Class type) {
			return type.isEnum() || Enum.class.isAssignableFrom(type);
		}

		public void marshal(Object source, HierarchicalStreamWriter writer,
				MarshallingContext context) {
			writer.setValue(((Enum) source).name());
		}

		public Object unmarshal(HierarchicalStreamReader reader,
				UnmarshallingContext context) {
		    // A constant with its own body is a subclass of its enum, so its required type's
		    // superclass is the enum itself; this picks the declaring enum in either case, and
		    // text naming no constant makes Enum.valueOf throw IllegalArgumentException.
		    Class enumType = context.getRequiredType().getSuperclass() == Enum.class ? context.getRequiredType() : context.getRequiredType().getSuperclass();
			return Enum.valueOf(enumType, reader.getValue());
		}
	};

	public static Object fromXML(String xml) {
		return createXStream().fromXML(xml);
	}

	public static String toXML(Object object) {
		return createXStream().toXML(object);
	}

	/**
	 * A new XStream is built on every call, so converter registrations and class loader changes
	 * are not shared between calls.
	 */
	public static XStream createXStream() {
		HierarchicalStreamDriver driver;

		if (isXppAvaliable()) {
			driver = new XppDriver();
		} else {
			driver = new DomDriver();
		}

		XStream xStream = new XStream(driver);

		xStream.registerConverter(ENUM_CONVERTER);

		addThisClassLoader(xStream);

		return xStream;
	}

	/**
	 * Wraps the existing loader in a CompositeClassLoader unless it already is one, then adds this
	 * class's loader so classes visible here can be resolved when reading XML.
	 */
	private static void addThisClassLoader(XStream xStream) {
        ClassLoader originalClassLoader = xStream.getClassLoader();
        CompositeClassLoader compositeClassLoader;
        if (originalClassLoader instanceof CompositeClassLoader) {
            compositeClassLoader = (CompositeClassLoader) originalClassLoader;
        }
        else {
            compositeClassLoader = new CompositeClassLoader();
            compositeClassLoader.add(originalClassLoader);
            xStream.setClassLoader(compositeClassLoader);
        }
        compositeClassLoader.add(XStreamUtils.class.getClassLoader());
    }

	/**
	 * Caches the outcome of the parser class lookup so later calls skip Class.forName once the
	 * check has completed.
	 */
	private static boolean xppAvailable = false;

	private static boolean xppCheckDone = false;

	private static boolean isXppAvaliable() {
		if (!xppCheckDone) {
			try {
				Class.forName("org.xmlpull.mxp1.MXParser");
				xppAvailable = true;
			}
			catch (ClassNotFoundException cnfe) {
				xppAvailable = false;
			}
			xppCheckDone = true;
		}
		return xppAvailable;
	}

}
