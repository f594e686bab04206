// A stand-in for the USDA's FoodData Central API, which can't be reached here: it answers
// /v1/foods/search and /v1/food/{id} in the service's JSON shapes, from its own table of real foods
// and their nutrients per 100 grams, and refuses a request without its key as the service does.
package com.cynedex.adt

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class FoodDataCentral(private val key: String) {
    /** A food: id, name, brand, serving in grams (0 for none), calories, carbohydrate, sugars, fiber, protein, fat, portions. */
    private class Food(val id: Int, val name: String, val brand: String, val serving: Int, val values: List<Double>,
                       val portions: List<Pair<String, Int>>)

    private val foods = listOf(
        Food(171688, "Apples, raw, with skin", "", 0, listOf(52.0, 13.8, 10.4, 2.4, 0.26, 0.17), listOf("1 medium" to 182, "1 cup, sliced" to 109)),
        Food(173944, "Bananas, raw", "", 0, listOf(89.0, 22.8, 12.2, 2.6, 1.09, 0.33), listOf("1 medium" to 118)),
        Food(168878, "Rice, white, long-grain, regular, cooked", "", 0, listOf(130.0, 28.2, 0.05, 0.4, 2.69, 0.28), listOf("1 cup" to 158)),
        Food(171265, "Milk, whole, 3.25% milkfat", "", 0, listOf(61.0, 4.8, 5.05, 0.0, 3.15, 3.25), listOf("1 cup" to 244)),
        Food(171287, "Egg, whole, raw, fresh", "", 0, listOf(143.0, 0.72, 0.37, 0.0, 12.6, 9.51), listOf("1 large" to 50)),
        Food(173904, "Cereals, oats, regular and quick, not fortified, dry", "", 0, listOf(379.0, 67.7, 0.99, 10.1, 13.2, 6.52), listOf("1 cup" to 81)),
        Food(170093, "Potatoes, baked, flesh and skin, without salt", "", 0, listOf(93.0, 21.2, 1.18, 2.2, 2.5, 0.13), listOf("1 medium" to 173)),
        Food(169098, "Orange juice, raw", "", 0, listOf(45.0, 10.4, 8.4, 0.2, 0.7, 0.2), listOf("1 cup" to 248)),
        Food(171477, "Chicken, broilers or fryers, breast, meat only, cooked, roasted", "", 0, listOf(165.0, 0.0, 0.0, 0.0, 31.0, 3.57), listOf("1 breast half" to 172)),
        Food(168928, "Pasta, cooked, enriched, without added salt", "", 0, listOf(158.0, 30.9, 0.56, 1.8, 5.8, 0.93), listOf("1 cup" to 140)),
        Food(170886, "Yogurt, plain, low fat", "", 0, listOf(63.0, 7.04, 7.04, 0.0, 5.25, 1.55), listOf("1 container" to 227)),
        Food(172686, "Bread, whole-wheat, commercially prepared", "", 0, listOf(252.0, 42.7, 4.41, 6.0, 12.4, 3.5), listOf("1 slice" to 32)),
        Food(2041155, "Toasted oat cereal", "General Mills", 28, listOf(357.0, 73.2, 3.57, 10.7, 12.5, 7.14), emptyList()),
        Food(2099245, "Apple juice", "Mott's", 240, listOf(46.0, 11.3, 10.4, 0.0, 0.0, 0.0), emptyList()),
    )
    private val nutrients = listOf(Triple(1008, "Energy", "KCAL"), Triple(1005, "Carbohydrate, by difference", "G"),
        Triple(2000, "Sugars, total including NLEA", "G"), Triple(1079, "Fiber, total dietary", "G"),
        Triple(1003, "Protein", "G"), Triple(1004, "Total lipid (fat)", "G"))

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Where it answers, such as http://127.0.0.1:40123. */
    val address get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val path = exchange.requestURI.path
            when {
                query["api_key"].isNullOrEmpty() -> answer(exchange, 403,
                    "{\"error\":{\"code\":\"API_KEY_MISSING\",\"message\":\"No api_key was supplied. Get one at https://api.data.gov/signup\"}}")
                query["api_key"] != key -> answer(exchange, 403,
                    "{\"error\":{\"code\":\"API_KEY_INVALID\",\"message\":\"An invalid api_key was supplied. Get one at https://api.data.gov/signup\"}}")
                path == "/v1/foods/search" -> answer(exchange, 200, search(query["query"].orEmpty(), query["pageSize"]?.toIntOrNull() ?: 50))
                path.startsWith("/v1/food/") -> foods.firstOrNull { it.id.toString() == path.removePrefix("/v1/food/") }
                    ?.let { answer(exchange, 200, details(it)) } ?: answer(exchange, 404, "{\"error\":\"Not Found\"}")
                else -> answer(exchange, 404, "{\"error\":\"Not Found\"}")
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun quoted(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /** Foods holding every word of the query, in their name or brand, in any case. */
    private fun search(query: String, pageSize: Int): String {
        val words = query.lowercase().split(" ").filter { it.isNotBlank() }
        val found = foods.filter { food -> words.isNotEmpty() && words.all { (food.name + " " + food.brand).lowercase().contains(it) } }
        val listed = found.take(pageSize).joinToString(",") { food ->
            "{\"fdcId\":${food.id},\"description\":${quoted(food.name)},\"dataType\":${if (food.brand.isEmpty()) "\"SR Legacy\"" else "\"Branded\""}" +
                (if (food.brand.isEmpty()) "" else ",\"brandName\":${quoted(food.brand)},\"brandOwner\":${quoted(food.brand)}") +
                (if (food.serving == 0) "" else ",\"servingSize\":${food.serving}.0,\"servingSizeUnit\":\"g\"") +
                ",\"foodNutrients\":[" + nutrients.mapIndexed { i, (id, name, unit) ->
                    "{\"nutrientId\":$id,\"nutrientName\":${quoted(name)},\"unitName\":\"$unit\",\"value\":${food.values[i]}}"
                }.joinToString(",") + "]}"
        }
        return "{\"totalHits\":${found.size},\"currentPage\":1,\"totalPages\":${if (found.isEmpty()) 0 else 1}," +
            "\"foodSearchCriteria\":{\"query\":${quoted(query)}},\"foods\":[$listed]}"
    }

    private fun details(food: Food): String =
        "{\"fdcId\":${food.id},\"description\":${quoted(food.name)},\"foodNutrients\":[" +
            nutrients.mapIndexed { i, (id, name, unit) ->
                "{\"type\":\"FoodNutrient\",\"nutrient\":{\"id\":$id,\"name\":${quoted(name)},\"unitName\":\"${unit.lowercase()}\"},\"amount\":${food.values[i]}}"
            }.joinToString(",") + "],\"foodPortions\":[" + food.portions.joinToString(",") { (description, grams) ->
                "{\"amount\":1.0,\"portionDescription\":${quoted(description.removePrefix("1 "))},\"modifier\":\"\",\"gramWeight\":$grams.0}"
            } + "]}"
}
