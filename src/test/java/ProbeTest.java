import org.junit.Test;

public class ProbeTest {
	static String nodes() throws Exception {
		Object[] ns = (Object[]) Game.get("nodes");
		StringBuilder sb = new StringBuilder();
		for (Object n : ns) {
			java.lang.reflect.Field f = n.getClass().getField("free");
			if ((Boolean) f.get(n)) continue;
			sb.append(n.getClass().getField("id").get(n)).append("/").append(((int[]) n.getClass().getField("types").get(n)) == null ? "-" : "" + ((int[]) n.getClass().getField("types").get(n))[0]).append("@").append(n.getClass().getField("x").get(n)).append(",").append(n.getClass().getField("y").get(n)).append(" ");
		}
		return sb.toString();
	}

	@Test
	public void probe() throws Exception {
		Game.toHub("game.jad", false);
		Thread.sleep(500);
		System.out.println("P screen=" + Game.screen() + " sel=" + Game.get("selectedNode") + " cam=" + Game.get("cameraX") + " money=" + Game.get("money") + " week=" + Game.get("stage"));
		System.out.println("P nodes " + nodes());
		int[] keys = { -4, -4, -2, -5 };
		for (int k : keys) {
			Game.key(k);
			Thread.sleep(300);
			System.out.println("P key " + k + " screen=" + Game.screen() + " sel=" + Game.get("selectedNode"));
		}
	}
}
