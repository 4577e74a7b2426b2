// Stand-in for Google Play services' DataMap: a typed key/value map carried by data items.
// toByteArray/fromByteArray write and read it with DataOutputStream, keeping every value's type.
// A get of a missing key or of a value of another type gives the default, as a Bundle does.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataMap
{
	private static final byte NULL = 0, INT = 1, LONG = 2, FLOAT = 3, DOUBLE = 4, STRING = 5, LONG_ARRAY = 6,
			FLOAT_ARRAY = 7, STRING_ARRAY = 8, LIST = 9, DATA_MAP = 10;

	private final LinkedHashMap<String, Object> mMap = new LinkedHashMap<String, Object>();

	public int size() { return mMap.size(); }
	public Set<String> keySet() { return mMap.keySet(); }
	public boolean containsKey(String key) { return mMap.containsKey(key); }
	public Object remove(String key) { return mMap.remove(key); }
	public void clear() { mMap.clear(); }
	public void putAll(DataMap dataMap) { mMap.putAll(dataMap.mMap); }

	public void putInt(String key, int value) { mMap.put(key, value); }
	public int getInt(String key) { return getInt(key, 0); }
	public int getInt(String key, int defaultValue) { return get(key, Integer.class, defaultValue); }

	public void putLong(String key, long value) { mMap.put(key, value); }
	public long getLong(String key) { return getLong(key, 0L); }
	public long getLong(String key, long defaultValue) { return get(key, Long.class, defaultValue); }

	public void putFloat(String key, float value) { mMap.put(key, value); }
	public float getFloat(String key) { return getFloat(key, 0f); }
	public float getFloat(String key, float defaultValue) { return get(key, Float.class, defaultValue); }

	public void putDouble(String key, double value) { mMap.put(key, value); }
	public double getDouble(String key) { return getDouble(key, 0d); }
	public double getDouble(String key, double defaultValue) { return get(key, Double.class, defaultValue); }

	public void putString(String key, String value) { mMap.put(key, value); }
	public String getString(String key) { return get(key, String.class, null); }

	public void putLongArray(String key, long[] value) { mMap.put(key, value); }
	public long[] getLongArray(String key) { return get(key, long[].class, null); }

	public void putFloatArray(String key, float[] value) { mMap.put(key, value); }
	public float[] getFloatArray(String key) { return get(key, float[].class, null); }

	public void putStringArray(String key, String[] value) { mMap.put(key, value); }
	public String[] getStringArray(String key) { return get(key, String[].class, null); }

	public void putStringArrayList(String key, ArrayList<String> value) { mMap.put(key, value); }
	public ArrayList<String> getStringArrayList(String key) { return getList(key, String.class); }

	public void putDataMap(String key, DataMap value) { mMap.put(key, value); }
	public DataMap getDataMap(String key) { return get(key, DataMap.class, null); }

	public void putDataMapArrayList(String key, ArrayList<DataMap> value) { mMap.put(key, value); }
	public ArrayList<DataMap> getDataMapArrayList(String key) { return getList(key, DataMap.class); }

	private <T> T get(String key, Class<T> type, T defaultValue)
	{
		Object value = mMap.get(key);
		return type.isInstance(value) ? type.cast(value) : defaultValue;
	}

	@SuppressWarnings("unchecked")
	private <T> ArrayList<T> getList(String key, Class<T> elementType)
	{
		Object value = mMap.get(key);
		if (!(value instanceof ArrayList))
		{
			return null;
		}
		for (Object element : (List<?>) value)
		{
			if (element != null && !elementType.isInstance(element))
			{
				return null;
			}
		}
		return (ArrayList<T>) value;
	}

	@Override
	public String toString()
	{
		return mMap.toString();
	}

	public byte[] toByteArray()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			writeValue(new DataOutputStream(bytes), this);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Only bytes made by this stub's toByteArray can be read back here. The layout is a type byte
	 * followed by the value, which is not the format of Google Play services, so bytes written by
	 * the real library cannot be read by this stub.
	 */
	public static DataMap fromByteArray(byte[] bytes)
	{
		try
		{
			return (DataMap) readValue(new DataInputStream(new ByteArrayInputStream(bytes)));
		}
		catch (IOException | ClassCastException e)
		{
			throw new IllegalArgumentException("Unable to convert data", e);
		}
	}

	private static void writeValue(DataOutputStream out, Object value) throws IOException
	{
		if (value == null) { out.writeByte(NULL); }
		else if (value instanceof Integer) { out.writeByte(INT); out.writeInt((Integer) value); }
		else if (value instanceof Long) { out.writeByte(LONG); out.writeLong((Long) value); }
		else if (value instanceof Float) { out.writeByte(FLOAT); out.writeFloat((Float) value); }
		else if (value instanceof Double) { out.writeByte(DOUBLE); out.writeDouble((Double) value); }
		else if (value instanceof String)
		{
			byte[] utf8 = ((String) value).getBytes(StandardCharsets.UTF_8);
			out.writeByte(STRING);
			out.writeInt(utf8.length);
			out.write(utf8);
		}
		else if (value instanceof long[])
		{
			long[] array = (long[]) value;
			out.writeByte(LONG_ARRAY);
			out.writeInt(array.length);
			for (long element : array) { out.writeLong(element); }
		}
		else if (value instanceof float[])
		{
			float[] array = (float[]) value;
			out.writeByte(FLOAT_ARRAY);
			out.writeInt(array.length);
			for (float element : array) { out.writeFloat(element); }
		}
		else if (value instanceof String[])
		{
			String[] array = (String[]) value;
			out.writeByte(STRING_ARRAY);
			out.writeInt(array.length);
			for (String element : array) { writeValue(out, element); }
		}
		else if (value instanceof List)
		{
			List<?> list = (List<?>) value;
			out.writeByte(LIST);
			out.writeInt(list.size());
			for (Object element : list) { writeValue(out, element); }
		}
		else if (value instanceof DataMap)
		{
			Map<String, Object> map = ((DataMap) value).mMap;
			out.writeByte(DATA_MAP);
			out.writeInt(map.size());
			for (Map.Entry<String, Object> entry : map.entrySet())
			{
				out.writeUTF(entry.getKey());
				writeValue(out, entry.getValue());
			}
		}
		else
		{
			throw new IllegalArgumentException("Unsupported DataMap value " + value.getClass());
		}
	}

	private static Object readValue(DataInputStream in) throws IOException
	{
		byte type = in.readByte();
		int length;
		switch (type)
		{
			case NULL: return null;
			case INT: return in.readInt();
			case LONG: return in.readLong();
			case FLOAT: return in.readFloat();
			case DOUBLE: return in.readDouble();
			case STRING:
				byte[] utf8 = new byte[in.readInt()];
				in.readFully(utf8);
				return new String(utf8, StandardCharsets.UTF_8);
			case LONG_ARRAY:
				long[] longs = new long[in.readInt()];
				for (int i = 0; i < longs.length; i++) { longs[i] = in.readLong(); }
				return longs;
			case FLOAT_ARRAY:
				float[] floats = new float[in.readInt()];
				for (int i = 0; i < floats.length; i++) { floats[i] = in.readFloat(); }
				return floats;
			case STRING_ARRAY:
				String[] strings = new String[in.readInt()];
				for (int i = 0; i < strings.length; i++) { strings[i] = (String) readValue(in); }
				return strings;
			case LIST:
				length = in.readInt();
				ArrayList<Object> list = new ArrayList<Object>(length);
				for (int i = 0; i < length; i++) { list.add(readValue(in)); }
				return list;
			case DATA_MAP:
				length = in.readInt();
				DataMap dataMap = new DataMap();
				for (int i = 0; i < length; i++) { dataMap.mMap.put(in.readUTF(), readValue(in)); }
				return dataMap;
			default:
				throw new IOException("Unknown DataMap value type " + type);
		}
	}
}
