/*
 * Routes HTTP requests under a configured path to public methods of registered service objects and
 * writes each result back as JSON. The constructor fills a name-to-service map from the
 * configuration and compiles the path pattern, and both are only read after that. dispatch matches
 * the path, splits the rest into a service and a method name, and passes the "json" request
 * parameter to invokeServiceMethod. That method turns the parameter into an argument list with
 * getParamsFromJson, which accepts either a positional "jsonParams" array or a keyed object, calls
 * the method by reflection and serializes the result with the shared Gson.
 */
package ru.pellatec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.pellatec.json.JSONArray;
import ru.pellatec.json.JSONEntry;
import ru.pellatec.json.JSONObject;
import ru.pellatec.webservice.GetMethodService;
import ru.pellatec.webservice.exceptions.InvalidServiceNameException;
import ru.pellatec.webservice.exceptions.UnexpectedMethodException;

/**
 * Дипатчер JSON сервисов.
 * Определяет сервис,
 * по имени находит нужный метод,
 * преобразует параметры (json) в список значений,
 * вызывает метод с параметрами,
 * возвратный результат конвертируется в JSON, выводится на результат
 */

public class JSONServicesDispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(JSONServicesDispatcher.class);
    /**
     * Only results are written with this date pattern; arguments are read by fresh Gson instances
     * that have no date format set.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("dd.MM.yyyy H:mm:ss").create();
    /**
     * Filled only in the constructor; if two configurations share a name, the later one replaces
     * the earlier.
     */
    private final Map<String,Object> services = new HashMap<String, Object>();
    private final Pattern pattern;

    public JSONServicesDispatcher(final String servicesPath, final Collection<? extends JSONServicesDispatcherConfiguration> configuration) {
        // Group 1 captures everything after the services path and a slash, e.g. servicesPath
        // "/services" and path "/services/user/get" give "user/get".
        this.pattern = Pattern.compile("^" + servicesPath + "/(.*)$");
        for (final JSONServicesDispatcherConfiguration config : configuration) {
            services.put(config.getName(), config.getImpl());
        }
    }

    /**
     * Диспатчер сервисов.
     * Определяет сервис и метод, вызывает метод и пишет результат в ответ.
     * Если путь не подходит под шаблон сервисов - возвращает false.
     * Ошибки распознавания сервиса или метода пишутся в лог.
     */
    public boolean dispatch(final HttpServletRequest request, final HttpServletResponse response){
        final String path = getPath(request);
        final Matcher matcher = pattern.matcher(path);
        // A non-matching path returns false so the caller can handle the request some other way.
        if(!matcher.find()) return false;
        try {
            final String[] context = getContextFromRequest(request, matcher.group(1));
            final String serviceName = context[0];
            final String methodName = context[1];
            Object service = services.get(serviceName);
            // POST reaches any name, and GET only services implementing GetMethodService; an
            // unknown name fails the instanceof test, so an unknown service is rejected on GET by
            // the IOException branch and on POST by the null check.
            if( "POST".equals(request.getMethod()) || (service instanceof GetMethodService && "GET".equals(request.getMethod()))){
                if(service == null)
                    throw new UnexpectedMethodException(serviceName);
                else {
                    // A missing "json" parameter arrives as null, and getParamsFromJson then
                    // yields an empty argument list.
                    String result = invokeServiceMethod(service, methodName, request.getParameter("json"));
                    response.setContentType("text/html");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Access-Control-Allow-Origin", "*");
                    response.getWriter().write(result);
                }
            }
            else
                throw new IOException();
        } catch (final IOException e){
            // This catch receives both the rejected HTTP method thrown above and any IOException
            // from getWriter or write.
            LOGGER.error("Only POST requests supported.", e);
        } catch (final InvalidServiceNameException e) {
            LOGGER.error("Get method error (must be serviceName/methodName)", e);
        } catch (final UnexpectedMethodException e){
            LOGGER.error(String.format("Sorry, service \"%s\" doesn`t exsists.",e.getServiceName()), e);
        }
        // Once the path matched, true is returned even when an error was only logged and nothing
        // was written.
        return true;
    }

    /**
     * Вызывает сервис, вызванный из веб-запроса.
     * Если не удается корректно вызвать сервис - ошибка пишется в лог.
     * @param service объект-обработчик вызова сервиса
     * @param methodName имя метода
     * @param paramsJson json-строка параметров
     * @return всегда возвращает какую-то строку, даже если void
     */
    private String invokeServiceMethod(final Object service, final String methodName, final String paramsJson){
        //method signatures
        for (final Method method : service.getClass().getDeclaredMethods()) {
            // getDeclaredMethods covers only methods declared on the service's own class, not
            // inherited ones, and its order is unspecified, so with overloads the first candidate
            // whose parameter count matches is the one invoked.
            if( Modifier.isPublic(method.getModifiers()) && method.getName().equals(methodName) ) {
                try {
                    Type[] genericTypes = method.getGenericParameterTypes();
                    // An overload whose parameter count differs from the parsed list is skipped; a
                    // failed invocation is logged and the loop moves on to the next method with
                    // the same name.
                    List<Object> paramsList = getParamsFromJson(paramsJson, genericTypes);
                    //должно сходиться количество передаваемых параметров
                    if(genericTypes.length != paramsList.size())
                        continue;

                    Object[] params = null;
                    if (paramsList != null)
                        params = paramsList.toArray();

                    // For a method without parameters the list is empty, so an empty array is
                    // passed.
                    Object methodResult = method.invoke(service, params);

                    // Void methods and null results both produce an empty response body.
                    if (methodResult == null)
                        return "";

                    return GSON.toJson(methodResult);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Can't invoke method with wrong parameters." + getInfoForLog(service, methodName, paramsJson), e);
                } catch (IllegalAccessException e) {
                    LOGGER.error("Can't get access for method." + getInfoForLog(service, methodName, paramsJson), e);
                } catch (InvocationTargetException e) {
                    LOGGER.error("Can't invoke service method: " + getInfoForLog(service, methodName, paramsJson), e);
                }
            }
        }
        // Reached when no method matched or every candidate threw; the empty string is still
        // written with the normal headers.
        return "";
    }

    /**
     * Формирует текст для логов
     * @param service вызываемый сервис
     * @param methodName имя метода
     * @param paramsJson json-строка параметров
     * @return строка для вывода в логи
     */
    private String getInfoForLog(Object service, String methodName, String paramsJson){
        // Appended to the error messages above; a null paramsJson shows as "null".
        StringBuilder result = new StringBuilder();
        result.append(" Service: ");
        result.append(service.getClass().toString());
        result.append(" method: ");
        result.append(methodName);
        result.append(" paramsJson: ");
        result.append(paramsJson);
        return result.toString();
    }

    /**
     * Получает список параметров метода для передачи методу.
     * Формат json-параметров:
     * <pre>
     *  Вариант1 - массив параметров
     *  {
     *      jsonParams: [3, "message", ["strings", "array"], {"key":"value"}]
     *  }
     * </pre>
     * <pre>
     *  Вариант2 - именованные параметры по порядку
     *  {
     *      &lt;paramName1&gt;: value1,
     *      &lt;paramName2&gt;: value2,
     *      ...
     *      &lt;paramNameN&gt;: valueN,
     *  }
     * </pre>
     * @param json json-строка параметров
     * @param genericTypes массив класс-параметров метода
     * @return список значений параметров для передачи в метод
     */
    private List<Object> getParamsFromJson(final String json, final Type[] genericTypes) {
        List<Object> result = new ArrayList<Object>();
        // With no declared parameters the JSON is not read at all; with parameters but null JSON,
        // the empty list fails the caller's count check.
        if (genericTypes == null || genericTypes.length==0 || json==null)
            return result;
        JSONObject jsonObject = new JSONObject(json);
        // Any RuntimeException from reading or converting "jsonParams" falls back to the keyed
        // form, so a body without that array is parsed by its keys.
        try {
            //если не прочитался массив jsonParams - парсит как прежде. Таким образом, будет работать в обоих случаях
            return readJsonParamsFromArray(jsonObject.getJSONArray("jsonParams"), genericTypes);
        }
        catch (RuntimeException e){
            int nParam = 0;
            // Values are assigned to parameters by position in the order keys() yields them; key
            // names are never compared with the method's parameter names.
            for (JSONEntry entry: jsonObject.keys()) {
                String key = entry.getKey();
                //если параметров уже по количеству не хватает - остальное не парсим
                if (nParam >= genericTypes.length)
                    return result;
                //определяем на самом деле класс параметра из generic parameterType
                //ClassCastException - если GenericType параметра это не обычный класс (например, параметризованный тип)
                Class<?> curParamClass;
                try
                {
                    // A parameterized type such as List<String> is not a Class, so the cast fails
                    // and Object.class sends the value to the Gson branch, which still receives
                    // the full generic type.
                    curParamClass = (Class<?>)genericTypes[nParam];
                }
                catch (ClassCastException e1){
                    curParamClass = Object.class;
                }
                //если null
                if (jsonObject.isNull(key))
                    result.add(null);
                else if (curParamClass.isArray())
                {
                    // Nested arrays go through jsonParseArray, e.g. an int[] parameter with [1,2]
                    // becomes an int array of length 2.
                    final JSONArray jsonArray = jsonObject.getJSONArray(key);
                    final Object jsonParseArray = jsonParseArray(jsonArray, curParamClass.getComponentType());
                    result.add(curParamClass.cast(jsonParseArray));
                }
                else if (Integer.class.isAssignableFrom(curParamClass) || int.class.equals(curParamClass))
                    result.add(jsonObject.getInt(key));
                else if (Boolean.class.isAssignableFrom(curParamClass) || boolean.class.equals(genericTypes[nParam]))
                    result.add(jsonObject.getBoolean(key));
                else if (Double.class.isAssignableFrom(curParamClass) || double.class.equals(genericTypes[nParam]))
                    result.add(jsonObject.getDouble(key));
                else if (Long.class.isAssignableFrom(curParamClass) || long.class.equals(genericTypes[nParam]))
                    result.add(jsonObject.getLong(key));
                else if (String.class.isAssignableFrom(curParamClass))
                    result.add(jsonObject.getString(key));
                //Locale
                else if (Locale.class.isAssignableFrom(curParamClass))
                   result.add(Locale.forLanguageTag(jsonObject.getString(key)));
                //иначе - парсится Gson`ом
                else {
                    // Values of other types are reread from their string form by a plain Gson
                    // using the declared generic type, so enums and POJOs are built here.
                    String jsonString = jsonObject.get(key).toString();
                    Gson gson = new Gson();
                    result.add(gson.fromJson(jsonString, genericTypes[nParam]));
                }
                // Null values also use up a position, so the next key goes to the next parameter.
                nParam++;
            }
            return result;
        }
    }

    /**
     * Парсит jsonarray в List<Object>.
     * Значение, которое не подходит к типу своего параметра, читается в этот тип Gson`ом (им пишет JSONQueryBilder);
     * если не читается - передается как есть
     * @param jsonArray исходный jsonarray
     * @param genericTypes массив класс-параметров метода
     * @return массив объектов
     */
    private List<Object> readJsonParamsFromArray(JSONArray jsonArray, Type[] genericTypes) {
        List<Object> result = new ArrayList<>();
        Gson gson = new Gson();
        for (int i=0; i<jsonArray.length(); i++){
            Object value = jsonArray.get(i);
            // A value is converted only if it has a matching parameter, is not null and is not
            // already an instance of that Class; an int parameter with 3 is converted, because
            // int.class.isInstance is false for any object, so Gson reads "3" back as an int.
            if (i < genericTypes.length && value != null && !(genericTypes[i] instanceof Class && ((Class<?>) genericTypes[i]).isInstance(value)))
                try {
                    // Strings are quoted again with toJson so Gson reads them as string literals,
                    // e.g. message becomes "message"; other values go through their toString form.
                    value = gson.fromJson(value instanceof String ? gson.toJson(value) : value.toString(), genericTypes[i]);
                } catch (JsonParseException e) {
                    //значение остается как есть: вызов метода его отвергнет и запишет в лог
                }
            // Extra values beyond the parameter count are kept, so the size check in
            // invokeServiceMethod skips that method.
            result.add(value);
        }
        return result;
    }

    /**
     * Разбивает URI запроса на сервис и метод.
     * В случае нарушения - эксепшн InvalidServiceNameException
     * @param request исходный запрос
     * @param matchedGroup матч для пути из url
     */
    private String[] getContextFromRequest(final HttpServletRequest request, final String matchedGroup) throws InvalidServiceNameException, IOException {
        // "user/get" gives two parts; "user" or "user/get/x" throws; a trailing slash, as in
        // "user/get/", is dropped by split and still passes.
        final String[] context = matchedGroup.split("/");
        if(context.length != 2) {
            throw new InvalidServiceNameException();
        }
        return context;
    }

    /**
     * Получение пути из запроса
     * @param request исходный запрос
     * @return строку пути
     */
    private String getPath(final HttpServletRequest request) {
        final String pathInfo = request.getPathInfo();
        if(pathInfo == null){
            // When the servlet is mapped without a path-info part, the servlet path carries the
            // whole route.
            return request.getServletPath();
        }
        else {
            // An empty path info is treated as the root "/".
            if(pathInfo.length() == 0)
                return "/";
            else
                return pathInfo;
        }
    }

    /**
     * Парсит jsonArray в массив элементов требуемого класса или примитивного типа.
     * Вложенные массивы разбираются рекурсивно.
     * @param jsonArray исходный jsonarray
     * @param componentType класс элементов массива
     * @return массив элементов или null, если jsonArray равен null
     */
    private Object jsonParseArray(final JSONArray jsonArray, final Class<?> componentType){
        if (jsonArray==null)
            return null;
        // For a primitive component type this creates a primitive array, and Array.set unwraps the
        // boxed values read below.
        Object res = Array.newInstance(componentType, jsonArray.length());
        for (int i = 0; i<jsonArray.length(); i++)
        {
            // Each element is chosen in the same type order as the keyed parameters in
            // getParamsFromJson, and an array component type recurses one level deeper.
            if (jsonArray.isNull(i))
                Array.set(res, i, null);
            else if (componentType.isArray())
                Array.set(res, i, jsonParseArray(jsonArray.getJSONArray(i), componentType.getComponentType()));
            else if (Integer.class.isAssignableFrom(componentType) || int.class.equals(componentType))
                Array.set(res, i, jsonArray.getInt(i));
            else if (Boolean.class.isAssignableFrom(componentType) || boolean.class.equals(componentType))
                Array.set(res, i, jsonArray.getBoolean(i));
            else if (Double.class.isAssignableFrom(componentType) || double.class.equals(componentType))
                Array.set(res, i, jsonArray.getDouble(i));
            else if (Long.class.isAssignableFrom(componentType) || long.class.equals(componentType))
                Array.set(res, i, jsonArray.getLong(i));
            else if (String.class.isAssignableFrom(componentType))
                Array.set(res, i, jsonArray.getString(i));
            //Locale
            else if (Locale.class.isAssignableFrom(componentType))
                Array.set(res, i, Locale.forLanguageTag(jsonArray.getString(i)));
            //иначе - пробуем спарсить через джсон. Тогда это или enum или pojo
            else {
                Gson gson = new Gson();
                // As with parameters, a plain Gson reads the element's string form into the
                // component class.
                String jsonString = jsonArray.get(i).toString();
                Array.set(res, i, gson.fromJson(jsonString, componentType));
            }
        }
        return res;
    }
}
