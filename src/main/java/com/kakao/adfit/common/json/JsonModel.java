/*
 * Maps public fields annotated with JsonKey to and from org.json objects by reflection. At
 * construction collectFields builds a table from field name to JsonField, holding the JSON key,
 * the element type, the list class and whether the element type is itself a JsonModel. populate
 * and toJson then walk the class's public fields and touch only those in that table. Nested models
 * and model lists recurse through parseNested and toJson, and each nested model is constructed
 * with this model's modelClass.
 */
package com.kakao.adfit.common.json;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonModel {
	protected HashMap<String, JsonField> fields;

	/**
	 * Per-field mapping record: for a list field itemType is the element type and listType the
	 * concrete collection class, and for a plain field listType stays void.class and isList false.
	 */
	static class JsonField {
		String key;
		Class itemType;
		boolean isList = false;
		Class listType;
		boolean isModel;

		JsonField(String key, Class itemType) {
			this.key = key;
			this.itemType = itemType;
			listType = void.class;
			isModel = JsonModel.class.isAssignableFrom(itemType);
		}

		JsonField(String key, Class itemType, Class listType) {
			this.key = key;
			this.itemType = itemType;
			this.listType = listType;
			isList = true;
			isModel = JsonModel.class.isAssignableFrom(itemType);
		}
	}

	private Class<?> modelClass;

	/**
	 * modelClass must be assigned before collectFields runs, because list fields keyed "ads" take
	 * it as their element type.
	 */
	JsonModel(Class<?> modelClass) {
		this.modelClass = modelClass;
		collectFields(this);
	}

	private <T extends JsonModel> T parseNested(JSONObject obj, Class<T> itemType) throws IllegalAccessException,
			InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
		if (obj == null) {
			return null;
		}

		// Every nested model type needs a constructor taking a single Class, and it receives this
		// model's modelClass, so the "ads" element type carries down the whole tree.
		T item = itemType.getDeclaredConstructor(Class.class).newInstance(modelClass);
		item.populate(obj);

		return item;
	}

	/**
	 * Needs a public no-argument constructor, so a list field must be declared with a concrete
	 * class such as ArrayList rather than an interface.
	 */
	private <T> T instantiate(Class<T> cls) throws IllegalAccessException, InstantiationException {
		return cls.newInstance();
	}

	/**
	 * @return JSONObject
	 * @throws IllegalAccessException
	 * @throws JSONException
	 */
	public JSONObject toJson() throws IllegalAccessException, JSONException {
		JSONObject json = new JSONObject();

		// getFields returns only public fields, including inherited ones, so the mapping applies
		// to public annotated fields alone.
		Field[] fs = getClass().getFields();
		for (Field field : fs) {
			String fieldName = field.getName();
			if (!fields.containsKey(fieldName)) {
				continue;
			}

			field.setAccessible(true);
			JsonField info = fields.get(fieldName);
			Object val = field.get(this);

			// Null fields are left out of the output entirely rather than written as JSON null.
			if (val != null) {
				if (info.isList) {
					Iterable<JsonModel> collection = (Iterable<JsonModel>) val;
					JSONArray jsonArray = new JSONArray();
					if (info.isModel) {
						for (JsonModel model : collection) {
							jsonArray.put(model.toJson());
						}
					} else {
						for (Object b : collection) {
							jsonArray.put(b);
						}
					}

					json.put(info.key, jsonArray);
				} else if (info.isModel) {
					JsonModel model = (JsonModel) val;

					json.put(info.key, model.toJson());
				} else {
					json.put(info.key, val);
				}
			}
		}
		return json;
	}

	void collectFields(JsonModel jm) {
		try {
			// The table is rebuilt from scratch on each call; if reflection throws, the failure is
			// only printed and the table keeps whatever entries were added before it.
			fields = new HashMap<String, JsonField>();
			Field[] fs = jm.getClass().getFields();
			for (Field f : fs) {
				JsonKey annotation = f.getAnnotation(JsonKey.class);
				if (annotation != null) {
					String jsonKey = annotation.key();

					if (Iterable.class.isAssignableFrom(f.getType())) { // f is
																		// list type

						if (jsonKey.equals("ads")) { // ad items use the
							// model class
							fields.put(f.getName(), new JsonField(jsonKey, modelClass, f.getType()));
						} else { // load others
							// Takes the first generic argument, e.g. List<Foo> gives Foo; this
							// cast requires the field to be declared with a type argument.
							Class<?> cls = (Class<?>) ((ParameterizedType) f.getGenericType())
									.getActualTypeArguments()[0];
							fields.put(f.getName(), new JsonField(jsonKey, cls, f.getType()));
						}
					} else {
						fields.put(f.getName(), new JsonField(jsonKey, f.getType()));
					}

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * set JsonModel fields
	 * 
	 * @param obj
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws JSONException
	 */
	public void populate(JSONObject obj) throws IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException, JSONException {
		Field[] fs = getClass().getFields();

		for (Field field : fs) {
			String fieldName = field.getName();
			if (!fields.containsKey(fieldName)) {
				continue;
			}

			field.setAccessible(true);
			JsonField info = fields.get(fieldName);
			// Keys absent from the JSON leave the field's current value untouched.
			if (obj.has(info.key)) {
				if (info.isList) {
					JSONArray array = obj.optJSONArray(info.key);
					// A present key whose value is not an array also leaves the field unchanged.
					if (array != null) {
						@SuppressWarnings("unchecked")
						List<Object> list = (List<Object>) instantiate(info.listType);
						if (info.isModel) {
							for (int i = 0; i < array.length(); i++) {
								list.add(parseNested(array.getJSONObject(i), info.itemType));
							}
						} else {
							for (int i = 0; i < array.length(); i++) {
								list.add(array.get(i));
							}
						}

						field.set(this, list);
					}
				} else {
					// Plain values are assigned as org.json returns them, so the field type must
					// accept that object, for example Integer or String, or set throws.
					field.set(this, info.isModel ? parseNested(obj.getJSONObject(info.key), info.itemType) : obj
							.get(info.key));
				}
			}
		}
	}
}
